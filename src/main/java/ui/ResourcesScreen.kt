package ui

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ktor.getSecuraApi
import models.Resource

/**
 * Always clears isLoading; a failed fetch or parse leaves an empty list, not stale results.
 */
suspend fun fetchResources(activeFilter: MutableState<String>, resources: MutableState<List<Resource>>, isLoading: MutableState<Boolean>) {
    try {
        val jsonResponse = getSecuraApi().getResources(activeFilter.value)
        val type = object : TypeToken<List<Resource>>() {}.type
        val parsedResources: List<Resource> = Gson().fromJson(jsonResponse, type)
        // Results are shown sorted by formattedName.
        resources.value = parsedResources.sortedBy { it.formattedName }
    } catch (e: Exception) {
        e.printStackTrace()
        resources.value = emptyList()
    } finally {
        isLoading.value = false
    }
}
