/*
 * Shows the resources from the web API for one of two filters, current or all. ResourcesScreen
 * remembers the filter, the resource list and a loading flag. A LaunchedEffect keyed on the filter
 * sets the flag and runs fetchResources, which fills the list sorted by name and clears the flag.
 * Pressing a filter button changes the key, which cancels any running fetch and starts a new one.
 * Once loading ends, the list is grouped by resource group and each group becomes one LazyColumn
 * item.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import ktor.getSecuraApi
import models.Resource
import props.PANEL_PADDING

/**
 * Clears isLoading unless cancelled for a newer fetch; a failed fetch or parse leaves an empty list, not stale results.
 */
suspend fun fetchResources(activeFilter: MutableState<String>, resources: MutableState<List<Resource>>, isLoading: MutableState<Boolean>) {
    try {
        val jsonResponse = getSecuraApi().getResources(activeFilter.value)
        // The anonymous TypeToken subclass carries the full List<Resource> type to Gson, which
        // erased generics would otherwise hide.
        val type = object : TypeToken<List<Resource>>() {}.type
        val parsedResources: List<Resource> = Gson().fromJson(jsonResponse, type)
        // groupBy keeps element order, so sorting here means each group built later lists its
        // resources by name.
        resources.value = parsedResources.sortedBy { it.formattedName }
    } catch (e: CancellationException) {
        // Rethrown so the generic handler below does not swallow cancellation and store an empty
        // list for a fetch that was replaced.
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
        resources.value = emptyList()
    } finally {
        if (currentCoroutineContext().isActive) isLoading.value = false
    }
}

/**
 * The resources of the web API for the chosen filter, grouped by resource group.
 */
@Composable
fun ResourcesScreen(onBack: () -> Unit) {
    val activeFilter = remember { mutableStateOf("current") }
    val resources = remember { mutableStateOf<List<Resource>>(emptyList()) }
    // Starts true so the spinner, not an empty list, shows before the first fetch ends.
    val isLoading = remember { mutableStateOf(true) }

    LaunchedEffect(activeFilter.value) {
        // Set before every fetch so that switching filters hides the old list until the new one
        // arrives.
        isLoading.value = true
        fetchResources(activeFilter, resources, isLoading)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(PANEL_PADDING)
            .clip(RoundedCornerShape(12.dp))
            .background(sectionBackgroundColor)
            .padding(16.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            StyledButton("Back", onClick = onBack)
            listOf("current", "all").forEach { filter ->
                StyledButton(filter, enabled = activeFilter.value != filter) { activeFilter.value = filter }
            }
        }
        SectionSpacer()
        if (isLoading.value) {
            CircularProgressIndicator(color = primaryAccent)
        } else {
            val groupedResources = resources.value.groupBy { it.resourceGroup }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keys are sorted so groups appear alphabetically. Group names are distinct map
                // keys, so each one can serve as a stable item key.
                groupedResources.keys.sorted().forEach { groupName ->
                    item(key = groupName) { ResourceGroupItem(groupName, groupedResources)(this) }
                }
            }
        }
    }
}
