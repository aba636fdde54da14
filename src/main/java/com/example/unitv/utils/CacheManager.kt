/*
 * Reads the film and series caches, JSON arrays stored in filesDir, decoding each through a
 * TypeToken so Gson keeps the element type. A missing file returns null rather than an empty list,
 * so callers can tell "no cache" apart from an empty one.
 */
package com.example.unitv.utils

import android.content.Context
import com.example.unitv.models.Series
import com.example.unitv.models.VodStream
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/** Reads the cached lists, JSON arrays kept in the app's files dir; null where there is none. */
object CacheManager {
    private const val VOD_STREAMS_FILE = "vod_streams.json"
    private const val SERIES_FILE = "series.json"

    fun loadVodStreams(context: Context): List<VodStream>? =
        load(context, VOD_STREAMS_FILE, object : TypeToken<List<VodStream>>() {})

    fun loadSeries(context: Context): List<Series>? =
        load(context, SERIES_FILE, object : TypeToken<List<Series>>() {})

    private fun <T> load(context: Context, fileName: String, type: TypeToken<List<T>>): List<T>? {
        val file = File(context.filesDir, fileName)
        if (!file.exists()) return null
        // An empty file makes fromJson return null; malformed JSON makes Gson throw.
        return Gson().fromJson(file.readText(), type)
    }
}
