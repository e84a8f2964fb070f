/*
 * Launches the configured command as child processes, each on a free port from the configured
 * range with its own workspace directory, and tracks them in runningCmdMap by port. startServer
 * starts the process, copies its output to stdout from IO coroutines, records it, and can block
 * until a URL on the new port answers. stopServer sends an HTTP GET to the shutdown path on
 * localhost and destroys the process if that request fails. stopAll applies stopServer to every
 * tracked port, logging failures instead of throwing.
 */
package com.mineza.testservercontroller.runner

import com.mineza.test.http.waitForUrl
import com.mineza.testservercontroller.RunningCmd
import com.mineza.testservercontroller.util.findFreePort
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.toURI
import io.ktor.server.config.ApplicationConfig
import io.ktor.util.collections.ConcurrentMap
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class TestServersRunner(
    config: ApplicationConfig,
    private val okHttpClient: OkHttpClient,
    private val httpClient: HttpClient,
) {

    /**
     * An entry exists from process start until stopServer returns or throws, since stopServer
     * removes it in every case.
     */
    val runningCmdMap = ConcurrentMap<Int, RunningCmd>()

    val runCommand: String = config.property("testservercontroller.cmd").getString()

    val workspaceBaseDir = File(config.propertyOrNull("testservercontroller.basedir")?.getString() ?: ".")

    val shutdownUrl: String = config.property("testservercontroller.shutdown.url").getString()

    val portRangeStr: String = config.propertyOrNull("testservercontroller.portRange")?.getString()
            ?: "1025-65534"

    val envVariables = config.propertyOrNull("testservercontroller.env")?.getMap()?.mapNotNull {
        (it.value as? String)?.let { value ->
            it.key to value
        }
    }?.toMap() ?: mapOf()

    @Suppress("MemberVisibilityCanBePrivate") // Public API
    val split = portRangeStr.split("-").map { it.toInt() }.also {
        if(it.size != 2)
            throw IllegalArgumentException("\$testservercontroller.portRange must be in the form of x-y e.g. 1025-65534")
    }

    val fromPort = split.first()

    val untilPort = split.last()

    data class StartServerResponse(val port: Int, val url: String)

    fun startServer(controlServerUrl: String, waitForUrl: String?): StartServerResponse {
        val serverPort = findFreePort(fromPort, untilPort)
        // The command is split on whitespace only, so no single argument can contain a space.
        val runArgs = runCommand.split("\\s+".toRegex()).filter { it.isNotEmpty() }

        val scope = CoroutineScope(Dispatchers.IO + Job())

        // The directory is named after the port, e.g. run-5000, so a later server on the same port
        // reuses it.
        val cmdWorkspaceDir = File(workspaceBaseDir, "run-$serverPort").also {
            it.mkdirs()
        }
        val builder =  ProcessBuilder(runArgs).directory(cmdWorkspaceDir).apply {
            redirectOutput(ProcessBuilder.Redirect.PIPE)
            redirectError(ProcessBuilder.Redirect.PIPE)

        }
        // envVariables are applied last, so a configured TESTSERVER_PORT or TESTSERVER_WORKSPACE
        // replaces the generated value.
        with(builder.environment()) {
            this["TESTSERVER_WORKSPACE"] = cmdWorkspaceDir.absolutePath
            this["TESTSERVER_PORT"] = serverPort.toString()
            putAll(envVariables)
        }

        val process = builder.start()

        // Both pipes are read continuously, which keeps the child from stalling once an unread
        // pipe buffer fills.
        scope.launch {
            process.inputStream.bufferedReader().use { inStream ->
                inStream.forEachLine {
                    println(it)
                }
            }
        }

        scope.launch {
            process.errorStream.bufferedReader().use { inStream ->
                inStream.forEachLine {
                    println(it)
                }
            }
        }


        runningCmdMap[serverPort] = RunningCmd(
            port = serverPort,
            process = process,
        )

        val serverUrl = URLBuilder(controlServerUrl).apply {
            port = serverPort
        }.build()

        if(waitForUrl != null) {
            // A relative waitForUrl such as "health" resolves against the server URL; this call
            // blocks the caller while it waits.
            okHttpClient.waitForUrl(serverUrl.toURI().resolve(waitForUrl).toString())
        }

        return StartServerResponse(serverPort, serverUrl.toString())
    }

    suspend fun stopServer(port: Int) {
        if(runningCmdMap[port] == null)
            throw IllegalArgumentException("Running server not found")

        val shutdownRequestUrl = Url("http://localhost:$port$shutdownUrl")
        println("Shutdown $shutdownRequestUrl")
        try {
            val shutdownText = httpClient.get(
                shutdownRequestUrl
            ).bodyAsText()
            println(shutdownText)
        }catch(e: Throwable) {
            // The error is rethrown after the finally block removes the entry, so callers still
            // see it.
            runningCmdMap[port]?.process?.destroy()
            throw e
        }finally {
            runningCmdMap.remove(port)
        }
    }


    suspend fun stopAll() {
        // A failure on one port is logged, and the loop moves on to the remaining ports.
        runningCmdMap.keys.forEach { port ->
            try {
                stopServer(port)
            }catch(e: Throwable) {
                println("WARNING: stopAll couldn't stop server on " +
                        "port $port: ${e.message}")
            }
        }
    }

}
