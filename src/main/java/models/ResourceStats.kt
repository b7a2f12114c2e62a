/*
 * Holds ten integer stats read through Gson from upper-case keys, each declared with a default of
 * zero.
 */
package models

import com.google.gson.annotations.SerializedName

data class ResourceStats(
    @SerializedName("OQ") val oq: Int = 0,
    @SerializedName("CD") val cd: Int = 0,
    @SerializedName("MA") val ma: Int = 0,
    @SerializedName("FL") val fl: Int = 0,
    @SerializedName("CR") val cr: Int = 0,
    @SerializedName("SR") val sr: Int = 0,
    @SerializedName("DR") val dr: Int = 0,
    @SerializedName("UT") val ut: Int = 0,
    @SerializedName("PE") val pe: Int = 0,
    @SerializedName("HR") val hr: Int = 0,
) {
    /**
     * Uses a fixed order unlike the declaration order and drops zero and negative values; e.g.
     * cd=5, oq=0, ut=7 gives [("CD",5),("UT",7)].
     */
    fun toList(): List<Pair<String, Int>> = listOf(
        "CD" to cd,
        "DR" to dr,
        "FL" to fl,
        "HR" to hr,
        "MA" to ma,
        "PE" to pe,
        "OQ" to oq,
        "SR" to sr,
        "UT" to ut,
        "CR" to cr,
    ).filter { it.second > 0 }
}
