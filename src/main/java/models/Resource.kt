/*
 * Holds one resource record whose fields Gson maps from snake_case JSON keys. It derives display
 * values on each access rather than storing them: a trimmed name, a merged planet list and a group
 * picked by keyword.
 */
package models

import com.google.gson.annotations.SerializedName

data class Resource(
    @SerializedName("name") val name: String,
    @SerializedName("resource_class") val resourceClass: String,
    @SerializedName("planets") val planets: List<String>,
    @SerializedName("stats") val stats: ResourceStats,
    @SerializedName("is_depleted") val isDepleted: Boolean,
) {
    /**
     * Removes every occurrence of the prefix, not only a leading one; a name without it comes back
     * unchanged.
     */
    val formattedName: String
        get() = name.replace("@resource/resource_names:", "")

    val formattedPlanets: String
        get() = planets.map {
            when {
                // Any planet containing kashyyyk in any case becomes one spelling, so distinct()
                // merges variants; e.g. "kashyyyk_main" and "Kashyyyk_hunting" both become
                // "Kashyyyk".
                it.contains("kashyyyk", ignoreCase = true) -> "Kashyyyk"
                else -> it.replaceFirstChar(Char::titlecase)
            }
        }.distinct().joinToString(", ")

    val resourceGroup: String
        get() = determineResourceGroup(resourceClass)

    private fun determineResourceGroup(resourceClass: String): String {
        // The map is rebuilt on every call and keeps insertion order, which sets the matching
        // priority.
        val groups = mapOf(
            "creature_food" to listOf("milk", "meat", "seafood"),
            "creature_structural" to listOf("hide", "bone"),
            "flora_food" to listOf("rice", "vegetable", "oats", "wheat", "fruit", "corn", "cereal"),
            "flora_structural" to listOf("softwood", "wood"),
            "chemical" to listOf("petrochem", "fiberplast", "chemical"),
            "mineral" to listOf(
                "steel",
                "iron",
                "copper",
                "ore",
                "metal",
                "aluminum",
                "armophous",
                "crystalline",
                "gemstone"
            ),
            "energy" to listOf("energy", "radioactive"),
            "gas" to listOf("gas"),
            "water" to listOf("water"),
            "space" to listOf("space"),
        )

        // The first group in order with a keyword found as a substring wins; e.g.
        // "radioactive_gas" matches energy before gas.
        for ((group, keywords) in groups) {
            if (keywords.any { resourceClass.contains(it, ignoreCase = true) }) {
                return group
            }
        }

        // Reached when nothing matches, including an empty class string.
        return "unknown"
    }

}
