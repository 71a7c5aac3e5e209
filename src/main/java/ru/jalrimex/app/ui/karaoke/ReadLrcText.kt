/*
 * Reads the URI's content as UTF-8 text; returns null if it cannot be opened or read.
 */
package ru.jalrimex.app.ui.karaoke

import android.content.Context
import android.net.Uri

internal fun readLrcText(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
}.getOrNull()
