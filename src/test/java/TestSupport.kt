/*
 * Shared helpers for the tests. newGameDir points the launcher config at an empty temp directory
 * and resets the state and logs. waitFor polls a condition. httpServer starts a fixed-port
 * loopback server whose routes answer from the query string. Because the port is fixed, each test
 * must stop its server in finally before the next one binds.
 */
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import models.LauncherState
import props.LAUNCHER_CONFIG_GAME_DIR
import props.setLauncherConfig
import utils.launcherLogs
import utils.setLauncherState

/** A fresh, empty game dir, chosen the way Browse... does, and a fresh launcher state. */
fun newGameDir(prefix: String = "game"): File {
    val dir = Files.createTempDirectory(prefix).toFile()
    setLauncherConfig(LAUNCHER_CONFIG_GAME_DIR, dir.path)
    setLauncherState(LauncherState.CheckingGameFileStatus)
    launcherLogs.value = emptyList()
    return dir
}

/**
 * Polls every 50 ms; on timeout it fails with the launcher logs, so a hung background task shows
 * what it last did.
 */
fun waitFor(seconds: Int = 15, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out; logs: ${launcherLogs.value}" }
        Thread.sleep(50)
    }
}

/**
 * Matches against the message part of each log entry.
 */
fun logged(text: String) = launcherLogs.value.any { it.first.contains(text) }

/** The HTTP side of the tests' game server on config.properties' port: path to answer from the query. */
fun httpServer(routes: Map<String, (String?) -> String>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 18180), 0).apply {
        routes.forEach { (path, answer) ->
            createContext(path) { exchange ->
                val body = answer(exchange.requestURI.query).toByteArray()
                // The length is the exact byte count, so the client reads a fixed-length body
                // rather than a chunked one.
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
        start()
    }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.onAllNodesWithTextExist(text: String) =
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
