package pt.liga.iptv.providers

import com.google.gson.stream.JsonReader

private class XtreamMovieSynopsisRow {
    /**
     * Reads one object into a string map; no field is required here.
     */
    suspend operator fun invoke(reader: JsonReader): Map<String, String> = record(reader)
}
