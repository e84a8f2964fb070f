/*
 * Integration tests that start the controller on a free port, with a Python stub as the server
 * command and a two-port range, then drive /start and /stop over HTTP. Other tests build a
 * TestServersRunner directly with a long sleep as the command, so its server never answers and the
 * shutdown and destroy paths run. The controller is stopped after each test.
 */
package com.mineza.testservercontroller

import com.mineza.testservercontroller.runner.TestServersRunner
import com.mineza.testservercontroller.util.findFreePort
import io.ktor.client.HttpClient
import io.ktor.server.cio.EngineMain
import io.ktor.server.config.MapApplicationConfig
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request

class ControllerTest {

    private val basedir = createTempDirectory().toFile()
    private val controllerPort = findFreePort(10000, 20000)
    private val controllerUrl = "http://localhost:$controllerPort"
    // ConcurrentMap bins are port % 16, so stopAll visits 20480 before 20481
    private val server = EngineMain.createServer(arrayOf("-port=$controllerPort",
        "-P:testservercontroller.cmd=python3 " + File("stubs/testserver.py").absolutePath,
        "-P:testservercontroller.basedir=$basedir",
        "-P:testservercontroller.portRange=20480-20481")).start()
    private val client = OkHttpClient()

    private fun get(url: String) =
        client.newCall(Request.Builder().url(url).build()).execute().use { it.code to it.body.string() }

    /**
     * waitForUrl=/ makes start wait for the stub to answer; the port is the text between the first
     * ": " and the next comma, so {"port": 20480, ...} gives 20480.
     */
    private fun start() = get("$controllerUrl/start?waitForUrl=/").second.let {
        it.substringAfter(": ").substringBefore(",").toInt() to it
    }

    @AfterTest
    fun stopController() = server.stop()

    @Test
    fun startPassesPortAndWorkspace() {
        val (port, body) = start()
        assertTrue(port in 20480..20481)
        assertEquals("{\"port\": $port, \"url\": \"http://localhost:$port\"}", body)
        // Expects the stub's reply to hold the path and basedir/run-<port>.
        assertEquals("/x ${File(basedir, "run-$port").absolutePath}", get("http://localhost:$port/x").second)
    }

    @Test
    fun stopShutsDownOnce() {
        val port = start().first
        assertEquals(200, get("$controllerUrl/stop?port=$port").first)
        assertFailsWith<IOException> { get("http://localhost:$port/") }
        // A second stop of the same port is rejected with 400.
        assertEquals(400 to "Running server not found", get("$controllerUrl/stop?port=$port"))
    }

    @Test
    fun stoppingControllerStopsAllPastOneThatWontAnswer() {
        start()
        start()
        get("http://localhost:20480/shutdown")
        // After 20480 is told to shut down, stopping the controller must still stop 20481.
        server.stop()
        assertFailsWith<IOException> { get("http://localhost:20481/") }
    }

    private fun runner(portRange: String) = TestServersRunner(MapApplicationConfig("testservercontroller.cmd" to "sleep 60",
        "testservercontroller.shutdown.url" to "/shutdown", "testservercontroller.portRange" to portRange,
        "testservercontroller.basedir" to "$basedir"), OkHttpClient(), HttpClient())

    @Test
    fun stopDestroysServerThatWontAnswer() {
        val runner = runner("20480-20481")
        val port = runner.startServer(controllerUrl, null).port
        val process = runner.runningCmdMap.getValue(port).process
        // sleep never answers the shutdown URL, so stopServer fails, yet the process must still be
        // gone within 9 seconds.
        assertFails { runBlocking { runner.stopServer(port) } }
        assertTrue(process.waitFor(9, TimeUnit.SECONDS))
    }

    @Test
    fun portRangeNeedsTwoBounds() {
        // A range with one bound is rejected when the runner is built.
        assertFailsWith<IllegalArgumentException> { runner("1025") }
    }
}
