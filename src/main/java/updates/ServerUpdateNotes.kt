/*
 * Rebuilds the shared updateNotes list in one pass. It empties the list, adds a fixed series of
 * launcher release notes, appends every note passed in, and then replaces updateNotes.value with a
 * copy sorted newest first. The result depends only on the built-in entries and the given list.
 * Calling the function again with the same input gives the same contents rather than stacking
 * entries, because the clear runs first.
 */
package updates

import models.UpdateNote
import utils.getDateFromString
import utils.updateNotes

/**
 * Any earlier contents of updateNotes are discarded, including notes from a previous call. An
 * empty serverUpdateNotes leaves only the built-in entries, and duplicates between the two sources
 * are all kept.
 */
fun setServerUpdateNotes(serverUpdateNotes: List<UpdateNote>) {
    // Clearing before adding keeps repeated calls from doubling the built-in notes. Without it,
    // each call would append another full copy.
    updateNotes.value.clear()
    // Built-in entries are added newest first, but that order only matters for entries with equal
    // dates, since the final sort decides placement.
    updateNotes.value.add(
        UpdateNote(
            "Launcher v2.2.1-3",
            "Launcher Updates",
            getDateFromString("2025-01-22"),
            listOf("Minor bug fixes in the launcher")
        )
    )

    updateNotes.value.add(UpdateNote(
        "Launcher v2.1.2 Release",
        "Launcher Updates & Fixes",
        getDateFromString("2024-12-08"),
        listOf("Updated launcher with new domain name https://game.example")
    ))

    updateNotes.value.add(
        UpdateNote(
            "Launcher v2.1.1 Release",
            "Launcher Updates & Fixes",
            getDateFromString("2024-11-13"),
            listOf("Fixed minor issue with downloading files from within directories, fixes sound issue.")
        )
    )

    // This entry and the next two share one date. The descending sort is stable, so afterwards
    // they stay in the order added here: this one first, then the two below it.
    updateNotes.value.add(UpdateNote(
        "Launcher v2.1.0 Release",
        "Launcher Updates & Fixes",
        getDateFromString("2024-11-10"),
        listOf(
            "Launcher now downloads client files to \"Users\" directory which no longer requires running as administrator!",
            "Launcher now correctly updates files on first-time running where previously it would crash.",
            "Launcher now shows version in the title.",
            "Fixed issues with running client from launcher!",
            "Added Game/Login server status to launcher!"
        )
    ))

    updateNotes.value.add(
        UpdateNote(
            "Launcher v2.0.3 Release",
            "Launcher Updates & Fixes",
            getDateFromString("2024-11-10"),
            listOf("Updated launcher with Web/Account URLs for account registration!")
        )
    )

    updateNotes.value.add(
        UpdateNote(
            "Launcher v2.0.2 Release",
            "Launcher Updates & Fixes",
            getDateFromString("2024-11-10"),
            listOf("Minor patch for the SWG NGE - Public release.")
        )
    )

    updateNotes.value.add(UpdateNote(
        "Launcher v2.0.1 Release",
        "Launcher Updates & Fixes",
        getDateFromString("2024-02-13"),
        listOf("Launcher updated to v2.0.1 with MAJOR fixes to the file updating process.  Previous launcher incorrectly checked file dates so updated files wouldn't get set to re-download, only newly added files.")
    ))

    updateNotes.value.add(
        UpdateNote(
            "Launcher v2.0.0 Release",
            "Launcher Updates & Fixes",
            getDateFromString("2024-02-08"),
            listOf("Launcher updated to v2.0.0 with minor fixes and a change of theme.  Fit for the ExampleStudios SWG NGE Release!")
        )
    )
    // This entry and the next share a date. The stable sort keeps this one ahead, so the newer
    // release is listed first.
    updateNotes.value.add(
        UpdateNote(
            "Launcher v1.1.5 Release",
            "Launcher Updates & Fixes",
            getDateFromString("2023-12-13"),
            listOf("Bug Fix - Launcher now forces client setup (Settings Button) to be run when SwgClient_r.exe is updated.")
        )
    )

    // A note may carry several items. They stay in the order written here, because only the notes
    // themselves get reordered.
    updateNotes.value.add(UpdateNote(
        "Launcher v1.1.4 Beta-Release",
        "Launcher Updates & Fixes",
        getDateFromString("2023-12-13"),
        listOf(
            "Bug Fix - Launcher FTP address now uses ftp domain name.",
            "Bug Fix - Launcher no longer deletes .ui files on game cleanup"
        )
    ))

    updateNotes.value.add(
        UpdateNote(
            "Launcher v1.1.3 Beta-Release",
            "Launcher Updates & Fixes",
            getDateFromString("2023-12-01"),
            listOf(
                "Bug Fix - Launcher no longer deletes .iff files on game cleanup"
            )
        )
    )

    updateNotes.value.add(
        UpdateNote(
            "Launcher v1.1.2 Beta-Release",
            "Launcher Updates & Fixes",
            getDateFromString("2023-11-29"),
            listOf(
                "Bug Fix - Launcher no longer deletes ui files, such as .inc files on game cleanup"
            )
        )
    )

    updateNotes.value.add(UpdateNote(
        "Launcher v1.1.1 Beta-Release",
        "Launcher Updates & Fixes",
        getDateFromString("2023-11-25"),
        listOf(
            "Bug Fix - Launcher no longer deletes macros.txt, .inp, and .wpg files on game cleanup",
            "UI Update - UI now contains new button \"Check Client\" which will perform a launcher update check and do an update if necessary, so you don't have to close the client and reopen it to get updates."
        )
    ))


    updateNotes.value.add(UpdateNote(
        "Launcher v1.1.0 Beta-Release",
        "Launcher Updates & Fixes",
        getDateFromString("2023-11-05"),
        listOf(
            "Bug Fix - Launcher no longer deletes screenshots on game cleanup",
            "UI Update - UI no longer shows server status, until it's fixed so as to not be confusing to the user",
            "UI Update - Update notes now show the correct date string",
            "Launcher Version - Updated to 1.1.0 Beta Release as the launcher is more or less stable"
        )
    ))

    updateNotes.value.add(UpdateNote(
        "Launcher v1.0.4 Alpha-Release",
        "Launcher Updates & Fixes",
        getDateFromString("2023-10-22"),
        listOf(
            "Bug Fix - Launcher no longer overwrites user preferences on startup",
            "Bug Fix - Launcher versioning & display",
            "Bug Fix - Fixed the total files to download count",
            "Local FTP IP/Port capability for Local Network usage"
        )
    ))

    updateNotes.value.add(UpdateNote(
        "Launcher v1.0.3 Alpha-Release",
        "Launcher For Linux & Windows",
        getDateFromString("2023-10-04"),
        listOf(
            "Minor fixes for launcher UI",
            "Added launcher version",
            "Added support for linux & windows file systems",
            "Added missing audio files back in"
        )
    ))

    updateNotes.value.add(UpdateNote(
        "Launcher v1.0.2 Alpha-Release",
        "Launcher GUI Overhaul",
        getDateFromString("2023-10-03"),
        listOf(
            "GUI Updates to overall look & feel of launcher",
            "Fixes to FTP file buffer to improve download speeds",
            "Added in REST service for Server Status"
        )
    ))

    updateNotes.value.add(UpdateNote(
        "Launcher v1.0.1 Alpha-Release",
        "Updates to File Download Process",
        getDateFromString("2023-09-20"),
        listOf(
            "Updated the way files are downloaded via FTP",
            "Fixes to UI with progress indicator",
            "Fixes to byte calculation with updating files",
            "Fixes to GUI",
        )
    ))

    // This is the oldest built-in entry, so it sorts last among them. Only a passed-in note with
    // an older date would come after it.
    updateNotes.value.add(UpdateNote(
        "Launcher v1.0.0 Alpha-Release",
        "A Simple Launcher For Alpha Testing",
        getDateFromString("2023-09-19"),
        listOf(
            "Right click .exe file",
            "Click Properties",
            "Click Compatibility",
            "Run the program as administrator",
            "Click \"Apply\"",
            "Click \"Okay\""
        )
    ))

    // Append server update notes, then sort newest first
    serverUpdateNotes.forEach {
        // Passed-in notes are added after the built-in ones, so a server note whose date equals a
        // built-in entry's date ends up below that entry after the sort.
        updateNotes.value.add(it)
    }

    // sortedByDescending returns a new list, and toMutableList makes it mutable again so the clear
    // and add calls at the top still work on the next call. Example: notes added as A (older), B
    // (newer) and C (same date as B) end up as B, C, A, because the stable sort keeps B ahead of
    // C.
    updateNotes.value = updateNotes.value.sortedByDescending { it.date }.toMutableList()
}
