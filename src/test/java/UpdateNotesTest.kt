/*
 * Checks that update notes fetched from /api/update-notes are merged with the launcher's 19
 * built-in notes. The merged list is ordered newest first by date, and the built-in notes still
 * render when no server answers.
 */
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import ui.UpdateNotesSection
import utils.periodicTaskGetUpdateNotes
import utils.updateNotes

@OptIn(ExperimentalTestApi::class)
class UpdateNotesTest {
    /**
     * The fixed count of bundled notes; both size checks depend on it.
     */
    private val builtInNotes = 19

    @Test
    fun `the server's notes join the built-in ones, newest first`() {
        val server = httpServer(mapOf("/api/update-notes" to { _ ->
            """[{"title": "Patch 14", "subtitle": "Crafting", "date": "2026-12-01", "notes": ["a"]},
                {"title": "Maintenance", "date": "2024-12-20", "notes": ["b"]}]"""
        }))
        try {
            periodicTaskGetUpdateNotes()
            waitFor { updateNotes.value.size == builtInNotes + 2 }
            val titles = updateNotes.value.map { it.title }
            assertEquals(listOf("Patch 14", "Launcher v2.2.1-3", "Maintenance", "Launcher v2.1.2 Release"), titles.take(4))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `without the server the built-in notes still show on the launcher screen`() = runComposeUiTest {
        // Clears the notes left by the previous test so only the built-in ones can appear.
        updateNotes.value = mutableListOf()
        setContent { UpdateNotesSection() }
        periodicTaskGetUpdateNotes()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTextExist("Launcher v2.2.1-3") }
        assertEquals(builtInNotes, updateNotes.value.size)
    }
}
