/*
 * Builds the launcher's right-hand column: a server and launcher details card above a larger
 * settings card, plus the composables that render update notes and the shared input and checkbox
 * rows. Settings are read once from the data properties into remembered Compose state. Each edit
 * updates that state and writes the value straight back with updateDataProperties. Two effects
 * pass login and debug values on to the apply functions, gated by a shared first-composition flag.
 * The Browse button runs a Swing directory chooser on the AWT event thread from a worker thread,
 * saves the chosen path to the launcher config, and then moves or just logs the game files.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.awt.EventQueue
import java.io.File
import java.text.SimpleDateFormat

import javax.swing.JFileChooser

import models.UpdateNote

import props.DATA_4K_UI_ENABLED
import props.DATA_AUTO_LOGIN
import props.DATA_CUSTOM_LOCAL_FTP_IP
import props.DATA_CUSTOM_LOCAL_FTP_PORT
import props.DATA_DEBUG_STRINGS_ENABLED
import props.DATA_PASSWORD
import props.DATA_SHOW_DEBUG_EXAMINE_ENABLED
import props.DATA_SHOW_OBJECT_IDS_ENABLED
import props.DATA_USERNAME
import props.LAUNCHER_CONFIG_GAME_DIR
import props.getDataProperties
import props.setLauncherConfig
import props.updateDataProperties

import utils.addLauncherLog
import utils.applyDebugSettings
import utils.applyUserLoginCredentials
import utils.createGameDirectory
import utils.gameServerStatus
import utils.getGameDirectory
import utils.getLauncherVersionAnnotatedString
import utils.getPopulationAnnotatedString
import utils.getServerStatusAnnotatedString
import utils.loginServerStatus
import utils.moveGameFiles
import utils.serverPopulation
import utils.toggle4kUI
import utils.updateNotes

/**
 * Splits the column height by weight after the fixed spacer is taken out: 1.25 and 3.75 sum to 5,
 * so the details card gets 25% of the remaining height and the settings card gets 75%.
 */
@Composable
fun RightLauncherPanel() {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier
                .weight(1.25f, fill = true)
                .fillMaxSize()
                .clip(RoundedCornerShape(12.dp))
                .background(sectionBackgroundColor)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ServerDetailsSection()
        }

        SectionSpacer()

        Column(
            modifier = Modifier
                .weight(3.75f, fill = true)
                .fillMaxSize()
                .clip(RoundedCornerShape(12.dp))
                .background(sectionBackgroundColor)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LauncherSettingsSection()
        }
    }
}

/**
 * Builds the list content from updateNotes.value, one UpdateNoteText per note in list order; the
 * index that itemsIndexed supplies is ignored.
 */
@Composable
fun UpdateNotesSection() {
    val listState = rememberLazyListState()

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(vertical = 8.dp),
        state = listState
    ) {
        val notes = updateNotes.value
        itemsIndexed(notes) { _, update ->
            UpdateNoteText(update)
        }
    }
}

@Composable
fun UpdateNoteText(
    update: UpdateNote
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = update.title,
            color = textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )

        // An empty subtitle is skipped entirely, so notes without one show no blank gap between
        // the title and the date.
        if(update.subtitle.isNotEmpty()) {
            Text(
                text = update.subtitle,
                color = textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // The pattern gives the full month name, a two-digit day and a four-digit year in the
        // default locale; a new formatter is built on every composition, so no instance is shared
        // between threads.
        val formattedDate = SimpleDateFormat("MMMM dd, yyyy").format(update.date)
        Text(
            text = formattedDate,
            color = textSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Normal
        )
        Spacer(modifier = Modifier.height(8.dp))

        // restLine indents every line after the first in a paragraph, so wrapped note text is
        // pushed 12.sp in while the bullet line starts at the margin.
        val paragraphStyle = ParagraphStyle(
            textIndent = TextIndent(
                restLine = 12.sp
            )
        )

        // Wrapping each note in withStyle makes it a separate paragraph, so the hanging indent
        // applies per bullet rather than to the whole block.
        val annotatedString = buildAnnotatedString {
            update.notes.forEach { note ->
                withStyle(paragraphStyle) {
                    append("•")
                    append("\t\t")
                    // The trailing newline ends the paragraph; after the last note it also leaves
                    // one empty line before the divider.
                    append("$note\n")
                }
            }
        }

        Text(
            text = annotatedString,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal
        )

        Divider(
            modifier = Modifier.padding(vertical = 16.dp),
            color = textSecondary.copy(alpha = 0.2f),
            thickness = 0.5.dp
        )
    }
}

/**
 * Each status row reads its state holder's value during composition, so the annotated strings are
 * rebuilt whenever this section recomposes.
 */
@Composable
fun ServerDetailsSection() {
    SectionHeader(
        title = "Server & Launcher Details"
    )

    SectionSpacer()
    
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start
    ) {
        val annStrGameServerStatus = getServerStatusAnnotatedString(gameServerStatus.value)
        val annStrLoginServerStatus = getServerStatusAnnotatedString(loginServerStatus.value)

        val annotatedStringPopulation = getPopulationAnnotatedString(
            population = serverPopulation.value
        )

        // Takes no arguments, unlike the status and population rows, which are built from the
        // values read above.
        val annotatedStringLauncherVersion = getLauncherVersionAnnotatedString()

        SubHeadSubText(
            subhead = "Game Server Status:",
            subtext = annStrGameServerStatus
        )
        
        SectionSpacer(height = 4.dp)
        
        SubHeadSubText(
            subhead = "Login Server Status:",
            subtext = annStrLoginServerStatus
        )
        
        SectionSpacer(height = 4.dp)
        
        SubHeadSubText(
            subhead = "Current Population:", 
            subtext = annotatedStringPopulation
        )
        
        SectionSpacer(height = 4.dp)
        
        SubHeadSubText(
            subhead = "Launcher Version:",
            subtext = annotatedStringLauncherVersion
        )
    }
}

/**
 * Lays out two fields for a local FTP host and port; each field is given a data-property key, so
 * reading and saving that key happen inside SectionSubHeadAndInputField.
 */
@Composable
@Suppress("Unused")
fun ServerInputSection() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        SectionHeader(
            title = "Custom Server Inputs"
        )
        
        SectionSpacer()
        
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start
        ) {
            SectionDetailText(
                message = "Only modify this area if you are on a local network to the server."
            )
            SectionDetailText(
                message = "Restart the launcher after making the update."
            )
            
            SectionSpacer(height = 8.dp)
            
            SectionSubHeadAndInputField(
                subhead = "Local FTP IP",
                placeholderText = "192.168.1.1",
                propertiesKey = DATA_CUSTOM_LOCAL_FTP_IP
            )
            
            SectionSpacer(height = 4.dp)
            
            SectionSubHeadAndInputField(
                subhead = "Local FTP Port",
                placeholderText = "21",
                propertiesKey = DATA_CUSTOM_LOCAL_FTP_PORT
            )
        }
    }
}

@Composable
fun LauncherSettingsSection() {
    // Every remember block runs only on the first composition, so later changes to the stored
    // properties are not seen until this composable leaves and re-enters composition.
    var currentGameDir by remember { mutableStateOf(getGameDirectory()) }

    var username by remember {
        mutableStateOf(
            getDataProperties(createGameDirectory(), DATA_USERNAME)
        )
    }
    
    var password by remember {
        mutableStateOf(
            getDataProperties(createGameDirectory(), DATA_PASSWORD)
        )
    }

    // Only the exact string "true" becomes checked; a missing, empty or differently cased value
    // reads as false.
    var autoLogin by remember {
        mutableStateOf(
            getDataProperties(createGameDirectory(), DATA_AUTO_LOGIN) == "true"
        )
    }

    var enable4kUI by remember {
        mutableStateOf(
            getDataProperties(createGameDirectory(), DATA_4K_UI_ENABLED) == "true"
        )
    }

    var debugStrings by remember {
        mutableStateOf(
            getDataProperties(createGameDirectory(), DATA_DEBUG_STRINGS_ENABLED) == "true"
        )
    }

    var showObjectIds by remember {
        mutableStateOf(
            getDataProperties(createGameDirectory(), DATA_SHOW_OBJECT_IDS_ENABLED) == "true"
        )
    }

    var showDebugExamine by remember {
        mutableStateOf(
            getDataProperties(createGameDirectory(), DATA_SHOW_DEBUG_EXAMINE_ENABLED) == "true"
        )
    }

    // Shared by both effects below: it is cleared only by the first run of the login effect, and
    // the debug effect does nothing while it is still true.
    var isInitialComposition by remember { mutableStateOf(true) }

    // Re-runs whenever any of the three keys changes; its first run only clears the flag, so
    // credentials loaded from disk are not re-applied just because the panel opened.
    LaunchedEffect(username, password, autoLogin) {
        if (isInitialComposition) {
            isInitialComposition = false
        } else {
            applyUserLoginCredentials(username, password, autoLogin)
        }
    }

    // Applies the three debug flags together on each change once the flag is cleared; the checkbox
    // handlers below only store values, and this effect is what passes them to applyDebugSettings.
    LaunchedEffect(debugStrings, showObjectIds, showDebugExamine) {
        if (isInitialComposition) return@LaunchedEffect
        applyDebugSettings(debugStrings, showObjectIds, showDebugExamine)
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start
    ) {
        SectionHeader(
            title = "Login Credentials"
        )

        SettingsInputField(
            label = "Username",
            value = username,
            onValueChange = { username = it; updateDataProperties(createGameDirectory(), DATA_USERNAME, it, true) },
            placeholderText = "Enter your username"
        )

        SettingsInputField(
            label = "Password",
            value = password,
            onValueChange = { password = it; updateDataProperties(createGameDirectory(), DATA_PASSWORD, it, true) },
            placeholderText = "Enter your password",
            isPasswordField = true
        )

        SettingsCheckbox(
            label = "Enable Auto Login",
            checked = autoLogin,
            onCheckedChange = {
                autoLogin = it
                updateDataProperties(createGameDirectory(), DATA_AUTO_LOGIN, "$it", true)
            }
        )

        SectionSpacer()

        SectionHeader(
            title = "Game Settings"
        )

        SettingsCheckbox(
            label = "Enable 4K UI",
            checked = enable4kUI,
            onCheckedChange = {
                enable4kUI = it
                updateDataProperties(createGameDirectory(), DATA_4K_UI_ENABLED, "$it", true)
                toggle4kUI(it)
            }
        )

        SettingsCheckbox(
            label = "Toggle Debug Strings",
            checked = debugStrings,
            onCheckedChange = {
                debugStrings = it
                updateDataProperties(createGameDirectory(), DATA_DEBUG_STRINGS_ENABLED, "$it", true)
            }
        )

        SettingsCheckbox(
            label = "Show Object IDs",
            checked = showObjectIds,
            onCheckedChange = {
                showObjectIds = it
                updateDataProperties(createGameDirectory(), DATA_SHOW_OBJECT_IDS_ENABLED, "$it", true)
            }
        )

        SettingsCheckbox(
            label = "Show Debug Examine",
            checked = showDebugExamine,
            onCheckedChange = {
                showDebugExamine = it
                updateDataProperties(createGameDirectory(), DATA_SHOW_DEBUG_EXAMINE_ENABLED, "$it", true)
            }
        )

        SectionSpacer()

        SectionHeader(
            title = "Install Directory"
        )

        SectionDetailText(
            message = "The directory where game files are installed."
        )

        SectionSpacer(height = 4.dp)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = currentGameDir,
                modifier = Modifier.weight(1f),
                color = textSecondary,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The chooser work is moved to a new thread because EventQueue.invokeAndWait throws
            // when called on the event dispatch thread, which is where this click handler runs.
            StyledButton(
                text = "Browse...",
                onClick = {
                    Thread {
                        // Assigned inside the Runnable, so Kotlin cannot smart-cast it after the
                        // lambda; that is why the code below uses !!.
                        var newDir: String? = null

                        EventQueue.invokeAndWait(Runnable {
                            val chooser = JFileChooser()
                            chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                            chooser.dialogTitle = "Select Game Installation Directory"
                            chooser.approveButtonText = "Select"

                            // A modal dialog with no parent window; invokeAndWait blocks the
                            // worker thread until the user closes it. Cancelling leaves newDir
                            // null, and nothing below runs.
                            val result = chooser.showOpenDialog(null)

                            if (result == JFileChooser.APPROVE_OPTION) {
                                newDir = chooser.selectedFile.absolutePath
                            }
                        })

                        if (newDir != null) {
                            // Read before the new path is saved so that it still names the
                            // directory that was in effect when Browse was pressed.
                            val oldDir = getGameDirectory()

                            setLauncherConfig(
                                key = LAUNCHER_CONFIG_GAME_DIR,
                                value = newDir!!
                            )

                            // Written from the worker thread; Compose snapshot state accepts
                            // writes from other threads, and the label updates on the next
                            // recomposition.
                            currentGameDir = newDir!!

                            // Migrate files only if old directory has files and new one is empty or doesn't exist
                            val oldDirFile = File(oldDir)
                            val newDirFile = File(newDir!!)

                            // listFiles returns null when the path is not a readable directory;
                            // comparing with true turns that null into false, so the old directory
                            // counts as having no files.
                            val oldHasFiles = oldDirFile.exists() && (oldDirFile.listFiles()?.isNotEmpty() == true)
                            // A path that does not exist yet counts as empty; an existing plain
                            // file gives null from listFiles and so counts as not empty, which
                            // blocks the move.
                            val newIsEmpty = !newDirFile.exists() || (newDirFile.listFiles()?.isEmpty() == true)

                            // Example: the old folder holds game files and the new path does not
                            // exist, so the files are moved. If the new folder already has
                            // content, the path is switched and only a log line is written.
                            // Choosing the same path again does neither.
                            if (oldHasFiles && newIsEmpty && oldDir != newDir) {
                                moveGameFiles(oldDir, newDir!!)
                            } else if (oldDir != newDir) {
                                addLauncherLog("switched game directory to: \"$newDir\"")
                            }
                        }
                    }.start()
                }
            )
        }
    }
}

/**
 * Stateless: the caller owns value and must feed each change back, or the field will keep showing
 * the old text.
 */
@Composable
fun SettingsInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholderText: String,
    isPasswordField: Boolean = false
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(bottom = 4.dp),
            color = textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )

        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = Color.Black.copy(alpha = 0.3f),
                    shape = RoundedCornerShape(4.dp)
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            singleLine = true,
            textStyle = TextStyle(
                color = textPrimary,
                fontSize = 12.sp
            ),
            visualTransformation = if (isPasswordField) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(primaryAccent),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn in the same Box underneath the real field and
                    // vanishes as soon as the value is non-empty.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholderText,
                            color = textSecondary,
                            fontSize = 12.sp
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

/**
 * The whole row toggles: a click reports !checked to the caller, and the box shows the new state
 * only after the caller stores it and recomposes.
 */
@Composable
fun SettingsCheckbox(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .clickable { onCheckedChange(!checked) }
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Passing null makes the checkbox display-only, so a click on the box itself reaches the
        // row's clickable once instead of being handled twice.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            colors = CheckboxDefaults.colors(
                checkedColor = primaryAccent,
                uncheckedColor = textSecondary,
                checkmarkColor = Color.White
            )
        )

        Spacer(Modifier.width(8.dp))

        Text(
            text = label,
            color = textPrimary,
            fontSize = 14.sp
        )
    }
}
