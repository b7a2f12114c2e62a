/*
 * Reads and writes string settings kept in two properties files and one classpath resource bundle.
 * Per-game settings live in a data file inside the game directory, which is created empty on first
 * access. Each write reloads that file, sets one key and rewrites the whole file. The launcher's
 * own config file sits in the working directory and follows the same load-set-store pattern. Reads
 * return an empty string both for missing keys and for failures.
 */
package props

import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.nio.file.Paths
import java.util.Properties
import java.util.ResourceBundle
import models.LogType
import utils.addLauncherLog

private const val PROPERTIES_FILE = "config"
const val DATA_FILE = "data.properties"
const val APP_NAME = "SWG Secura Launcher"

val SCREEN_WIDTH = 1366.dp
val SCREEN_HEIGHT = 768.dp
val PANEL_PADDING = 8.dp

const val DATA_HAS_LAUNCHED_SETUP = "hasLaunchedSetup"
const val DATA_CUSTOM_LOCAL_FTP_IP = "custom_local_ftp_ip"
const val DATA_CUSTOM_LOCAL_FTP_PORT = "custom_local_ftp_port"
const val DATA_USERNAME = "username"
const val DATA_PASSWORD = "password"
const val DATA_AUTO_LOGIN = "autoLogin"
const val DATA_4K_UI_ENABLED = "4kUiEnabled"
const val DATA_DEBUG_STRINGS_ENABLED = "debugStringsEnabled"
const val DATA_SHOW_OBJECT_IDS_ENABLED = "showObjectIdsEnabled"
const val DATA_SHOW_DEBUG_EXAMINE_ENABLED = "showDebugExamineEnabled"

/**
 * ResourceBundle.getString throws MissingResourceException for an absent key instead of returning
 * a default.
 */
fun getProperties(property: String): String {
    val bundle = ResourceBundle.getBundle(PROPERTIES_FILE)
    return bundle.getString(property)
}

/**
 * Creates the file if it is absent, so readers always find an existing, possibly empty, file.
 */
fun getDataPropertiesFile(gameDir: String): File {
    val file = File("$gameDir/$DATA_FILE")
    if (!file.exists()) {
        file.createNewFile()
    }
    return file
}

fun getDataProperties(gameDir: String, property: String): String {
    val propertiesFile = getDataPropertiesFile(gameDir)
    return try {
        val props = Properties()
        FileReader(propertiesFile).use { props.load(it) }
        // Missing keys fall back to "". I/O errors are logged and also return "".
        props.getProperty(property, "")
    } catch (e: FileNotFoundException) {
        e.message?.let { addLauncherLog(message = it, logType = LogType.Error) }
        ""
    } catch (e: IOException) {
        e.message?.let { addLauncherLog(message = it, logType = LogType.Error) }
        ""
    }
}

fun updateDataProperties(
    gameDir: String,
    property: String,
    value: String,
    ignoreLog: Boolean = false
): Boolean {
    val propertiesFile = getDataPropertiesFile(gameDir)
    return try {
        val reader = FileReader(propertiesFile)
        val props = Properties()
        props.load(reader)
        reader.close()
        // Loading first keeps every other key, since store below overwrites the whole file.
        props.setProperty(property, value)
        // The password value is kept out of both the header comment written into the file and the
        // log.
        val comment = if (property == DATA_PASSWORD) {
            "updated property \"$property\""
        } else {
            "updated property \"$property\" with value \"$value\""
        }
        val writer = FileWriter(propertiesFile)
        props.store(writer, comment)
        writer.close()

        if (!ignoreLog) {
            addLauncherLog(comment)
        }
        true
    } catch (e: FileNotFoundException) {
        e.message?.let { addLauncherLog(message = it, logType = LogType.Error) }
        false
    } catch (e: IOException) {
        e.message?.let { addLauncherLog(message = it, logType = LogType.Error) }
        false
    }
}

const val LAUNCHER_CONFIG_GAME_DIR = "gameDir"
private const val LAUNCHER_CONFIG_FILE = "launcher_config.properties"

fun getLauncherConfigFile(): File {
    // Resolves against the process working directory, so the file's location depends on where the
    // launcher was started.
    val launcherRootPath = Paths.get("").toAbsolutePath().toString()
    return File(launcherRootPath, LAUNCHER_CONFIG_FILE)
}

fun getLauncherConfig(key: String): String {
    val configFile = getLauncherConfigFile()
    // No file yet means no stored value. Nothing is logged here, unlike the data-file readers.
    if (!configFile.exists()) return ""
    return try {
        val props = Properties()
        FileReader(configFile).use { props.load(it) }
        props.getProperty(key, "")
    } catch (e: IOException) {
        ""
    }
}

fun setLauncherConfig(key: String, value: String) {
    val configFile = getLauncherConfigFile()
    try {
        val props = Properties()
        if (configFile.exists()) {
            FileReader(configFile).use { props.load(it) }
        }
        props.setProperty(key, value)
        FileWriter(configFile).use { props.store(it, null) }
    } catch (e: IOException) {
        addLauncherLog("failed to save launcher config: ${e.message}", LogType.Error)
    }
}
