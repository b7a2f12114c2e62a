/*
 * Drives the Compose ResourcesScreen against a local server that answers /api/resources by query.
 * With filter=all it returns a steel and a hide entry, and for any other filter only the steel.
 * The test checks that each name is shown as the part after the colon. Each class appears under a
 * group heading ("mineral", "creature_structural") with its planets capitalised, and the two
 * kashyyyk_* planets collapse to one "Kashyyyk". It also checks that clicking "all" refetches and
 * that Back calls the callback.
 */
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ui.ResourcesScreen

@OptIn(ExperimentalTestApi::class)
class ResourcesScreenTest {
    /**
     * Depleted is false and stats include a zero CD, so this entry shows under the default filter
     * with "OQ 900".
     */
    private val steel = """{"name": "@resource/resource_names:red_steel", "resource_class": "steel_smelted",
        "planets": ["naboo", "corellia"], "stats": {"OQ": 900, "CD": 0}, "is_depleted": false}"""
    /**
     * Depleted, with two Kashyyyk zones, so it is only returned for filter=all and shows the
     * merged planet label.
     */
    private val hide = """{"name": "@resource/resource_names:old_hide", "resource_class": "hide_scaley",
        "planets": ["kashyyyk_main", "kashyyyk_hunting"], "stats": {"DR": 500}, "is_depleted": true}"""

    @Test
    fun `resources are shown grouped for the chosen filter and Back leaves`() = runComposeUiTest {
        val server = httpServer(mapOf("/api/resources" to { query ->
            if (query == "filter=all") "[$steel, $hide]" else "[$steel]"
        }))
        try {
            var back = false
            setContent { ResourcesScreen { back = true } }
            // waitUntil polls because the list arrives from the network after the first
            // composition.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTextExist("red_steel") }
            onNodeWithText("mineral").assertExists()
            onNodeWithText("steel_smelted - Naboo, Corellia").assertExists()
            onNodeWithText("OQ 900").assertExists()
            onNodeWithText("old_hide").assertDoesNotExist()

            onNodeWithText("all").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTextExist("old_hide") }
            onNodeWithText("creature_structural").assertExists()
            onNodeWithText("hide_scaley - Kashyyyk").assertExists()

            onNodeWithText("Back").performClick()
            assertTrue(back)
        } finally {
            server.stop(0)
        }
    }
}
