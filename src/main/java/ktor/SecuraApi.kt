/*
 * Fetches the game's web API over HTTP with Ktor: resources and the online count come back as
 * text, and update notes are parsed from a JSON array into UpdateNote values.
 */
package ktor

import com.google.gson.Gson
import com.google.gson.JsonArray
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import models.UpdateNote
import props.getProperties
import utils.getDateFromString

/**
 * The game's web API, at apiURL of config.properties.
 */
class SecuraApi(private val baseUrl: String) {
    /**
     * Uses a new CIO client per request, closed once the body is read. The filter query parameter
     * is sent only when one is given.
     */
    private suspend fun get(path: String, filter: String? = null): String = HttpClient(CIO).use { client ->
        client.get("$baseUrl/$path") { filter?.let { parameter("filter", it) } }.bodyAsText()
    }

    // the resources as JSON, "current" for those not depleted or "all"
    suspend fun getResources(filter: String): String = get("resources", filter)

    suspend fun getOnlinePlayerCount(): String = get("players/online/count").trim()

    /**
     * title and date must be present, with date in yyyy-MM-dd, or parsing throws; a missing
     * subtitle or notes array becomes empty.
     */
    suspend fun getUpdateNotes(): List<UpdateNote> =
        Gson().fromJson(get("update-notes"), JsonArray::class.java).map { it.asJsonObject }.map { note ->
            UpdateNote(
                note.get("title").asString,
                note.get("subtitle")?.asString ?: "",
                getDateFromString(note.get("date").asString),
                note.getAsJsonArray("notes")?.map { it.asString } ?: emptyList()
            )
        }
}

fun getSecuraApi() = SecuraApi(getProperties("apiURL"))
