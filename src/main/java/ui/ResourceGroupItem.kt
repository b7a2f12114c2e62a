/*
 * Draws one resource group: a header with the group name, then for each resource a bold name line,
 * a line with its class and planets, and a stats line. ResourceGroupItem looks up the group's list
 * in the grouped map and passes it to ResourceGroup.
 */
package ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import models.Resource

class ResourceGroupItem(
    private val groupName: String,
    private val groupedResources: Map<String, List<Resource>>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // getValue throws when the name is not a key. ResourcesScreen passes names taken from this
        // map's own keys, so the lookup finds a list.
        ResourceGroup(groupName, groupedResources.getValue(groupName))
    }
}

@Composable
fun ResourceGroup(groupName: String, resources: List<Resource>) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        SectionHeader(groupName)
        resources.forEach { resource ->
            Text(
                text = resource.formattedName,
                modifier = Modifier.padding(top = 4.dp),
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Text(text = "${resource.resourceClass} - ${resource.formattedPlanets}", color = textSecondary, fontSize = 12.sp)
            // Each pair is written as the stat followed by its value, and pairs are joined by two
            // spaces, so A to 1 and B to 2 give "A 1  B 2".
            Text(
                text = resource.stats.toList().joinToString("  ") { (stat, value) -> "$stat $value" },
                color = secondaryAccent,
                fontSize = 12.sp
            )
        }
    }
}
