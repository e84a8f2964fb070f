/*
 * Ktor module that wires a TestServersRunner to two HTTP routes: /start launches a server and
 * returns its port and URL as JSON, and /stop ends one by port. One OkHttpClient is shared by the
 * runner directly and by the Ktor client's engine. All servers are stopped when the application
 * stops.
 */
package com.mineza.testservercontroller

import com.mineza.testservercontroller.runner.TestServersRunner
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationStopping
import io.ktor.server.plugins.origin
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

fun Application.module() {
    val okHttpClient = OkHttpClient()
    val runner = TestServersRunner(environment.config, okHttpClient, HttpClient(OkHttp) {
        expectSuccess = true
        engine { preconfigured = okHttpClient }
    })

    // runBlocking holds shutdown until stopAll has finished.
    monitor.subscribe(ApplicationStopping) {
        runBlocking { runner.stopAll() }
    }

    routing {
        get("/start") {
            val origin = call.request.origin
            // Blocks while it waits; CIO runs calls on Dispatchers.IO
            val started = runner.startServer("${origin.scheme}://${origin.serverHost}:${origin.serverPort}",
                    call.request.queryParameters["waitForUrl"])
            call.respondText("{\"port\": ${started.port}, \"url\": \"${started.url}\"}", ContentType.Application.Json)
        }
        get("/stop") {
            try {
                // A missing or non-numeric port makes toInt throw NumberFormatException, a
                // subclass of IllegalArgumentException, so it also gets a 400 reply.
                val port = call.request.queryParameters["port"].orEmpty().toInt()
                runner.stopServer(port)
                call.respondText("Stopped server on port $port")
            }catch(e: IllegalArgumentException) {
                call.respondText(e.message.orEmpty(), status = HttpStatusCode.BadRequest)
            }
        }
    }
}
