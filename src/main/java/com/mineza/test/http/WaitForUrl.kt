/*
 * Polls a URL every 100 ms until a GET succeeds, treating IO errors as not ready, and throws after
 * 30 seconds.
 */
package com.mineza.test.http

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

fun OkHttpClient.waitForUrl(url: String) {
    val until = System.currentTimeMillis() + 30_000
    while(System.currentTimeMillis() < until) {
        try {
            // use closes each response, including non-success ones.
            newCall(Request.Builder().url(url).build()).execute().use {
                if(it.isSuccessful)
                    return
            }
        }catch(e: IOException) {
            // Not answering yet
        }
        Thread.sleep(100)
    }
    throw IllegalStateException("$url didn't answer within 30 seconds")
}
