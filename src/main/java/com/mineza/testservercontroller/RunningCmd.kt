/*
 * Pairs a started server process with the port it was given.
 */
package com.mineza.testservercontroller

data class RunningCmd(val port: Int, val process: Process)
