/*
 * Helpers for the launcher: date parsing, server reachability, coloured status strings and an HTTP
 * file download. It also starts periodic daemon timers that refresh server status, update notes,
 * the launcher-version check and the background image. Each timer runs on its own thread, so the
 * update notes are handed to the AWT event queue before they reach the UI list.
 */
package utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.awt.EventQueue
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.concurrent.fixedRateTimer
import kotlinx.coroutines.runBlocking
import ktor.getSecuraApi
import models.LauncherState
import models.LogType
import models.ServerStatus
import org.veltelin.swglauncher.BuildConfig
import props.getProperties
import ui.primaryAccent
import ui.secondaryAccent
import updates.setServerUpdateNotes

private const val MINUTE = 60_000L

/**
 * Expects yyyy-MM-dd text and builds a new formatter per call, so timer threads share none; text
 * that doesn't parse throws ParseException.
 */
fun getDateFromString(date: String): Date = SimpleDateFormat("yyyy-MM-dd").parse(date)

/**
 * Open means a TCP connect to gameServerHost on that port succeeded within 3000 ms; a refusal or a
 * timeout gives false.
 */
fun isSocketOpen(port: Int): Boolean = try {
    Socket().use { it.connect(InetSocketAddress(getProperties("gameServerHost"), port), 3000) }
    true
} catch (e: IOException) {
    false
}

fun getServerStatusAnnotatedString(status: ServerStatus): AnnotatedString = buildAnnotatedString {
    withStyle(SpanStyle(color = if (status == ServerStatus.Online) Color.Green else Color.Red)) {
        append(status.name)
    }
}

fun getPopulationAnnotatedString(population: Int): AnnotatedString = buildAnnotatedString {
    withStyle(SpanStyle(color = secondaryAccent)) { append("$population players") }
}

fun getLauncherVersionAnnotatedString(): AnnotatedString = buildAnnotatedString {
    withStyle(SpanStyle(color = primaryAccent)) {
        append("v${BuildConfig.APP_VERSION} (${BuildConfig.LAUNCHER_VERSION})")
    }
}

/**
 * Blocks the caller until done and reads the whole body into memory before writing. A non-2xx
 * status or any exception is logged and gives null.
 */
fun downloadFile(url: String, destination: String): File? = try {
    runBlocking {
        HttpClient(CIO).use { client ->
            val response = client.get(url)
            if (!response.status.isSuccess()) throw IOException("server answered ${response.status}")
            File(destination).apply { writeBytes(response.body<ByteArray>()) }
        }
    }
} catch (e: Exception) {
    addLauncherLog("failed to download \"$url\": ${e.message}", LogType.Error)
    null
}

fun periodicTaskGetServerStatus() {
    // Daemon timers don't keep the JVM alive at exit. With no initial delay the first run is
    // immediate, then once a minute.
    fixedRateTimer("server-status", daemon = true, period = MINUTE) {
        try {
            getGameServerStatus()
            getLoginServerStatus()
            getServerPopulation()
        } catch (e: Exception) {
            addLauncherLog("failed to get the server population: ${e.message}", LogType.Error)
        }
    }
}

fun periodicTaskGetUpdateNotes() {
    fixedRateTimer("update-notes", daemon = true, period = 15 * MINUTE) {
        // A failed fetch still posts an empty list to the notes.
        val serverNotes = try {
            runBlocking { getSecuraApi().getUpdateNotes() }
        } catch (e: Exception) {
            addLauncherLog("failed to get the server's update notes: ${e.message}", LogType.Error)
            emptyList()
        }
        // on the UI thread, which reads the list that setServerUpdateNotes refills
        EventQueue.invokeLater { setServerUpdateNotes(serverNotes) }
    }
}

fun periodicTaskCheckLauncherNeedsUpdating() {
    // The update is offered only when the fetched integer exceeds the built one and the state is
    // none of the three listed, so an offer or transfer under way isn't replaced.
    fixedRateTimer("launcher-version", daemon = true, period = 15 * MINUTE) {
        try {
            val latestVersion = runBlocking {
                HttpClient(CIO).use { it.get(getProperties("launcherVersionURL")).bodyAsText() }
            }.trim().toInt()
            val state = getLauncherState()
            if (latestVersion > BuildConfig.LAUNCHER_VERSION && state != LauncherState.DownloadLauncherUpdate
                && state != LauncherState.PerformLauncherUpdate && state != LauncherState.DownloadInProgress
            ) {
                addLauncherLog("launcher version $latestVersion is available", LogType.Accent)
                setLauncherState(LauncherState.DownloadLauncherUpdate)
            }
        } catch (e: Exception) {
            addLauncherLog("failed to check the launcher version: ${e.message}", LogType.Error)
        }
    }
}

fun periodicChangeLauncherBackground() {
    // The first change comes after 30 s, then every 30 s. Removing the current image makes each
    // pick differ from it, which needs at least two images or random throws on an empty list.
    fixedRateTimer("launcher-background", daemon = true, initialDelay = MINUTE / 2, period = MINUTE / 2) {
        launcherBackgroundImage.value = (launcherBackgroundImages - launcherBackgroundImage.value).random()
    }
}
