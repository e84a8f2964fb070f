/*
 * Picks a free port in an inclusive range by trying to bind a ServerSocket on each candidate, and
 * throws if none binds.
 */
package com.mineza.testservercontroller.util

import java.io.IOException
import java.net.ServerSocket

// Random order, so servers started close together don't get the same port
fun findFreePort(fromPort: Int, untilPort: Int): Int =
    (fromPort..untilPort).shuffled().firstOrNull { port ->
        try {
            ServerSocket(port).close()
            true
        }catch(e: IOException) {
            false
        }
    } ?: throw IllegalStateException("No free port in $fromPort-$untilPort")
