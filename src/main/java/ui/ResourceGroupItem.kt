package ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import models.Resource

class ResourceGroupItem(
    private val groupName: String,
    private val groupedResources: Map<String, List<Resource>>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // getValue throws if groupName is missing, so it must be a key of groupedResources.
        ResourceGroup(groupName, groupedResources.getValue(groupName))
    }
}
