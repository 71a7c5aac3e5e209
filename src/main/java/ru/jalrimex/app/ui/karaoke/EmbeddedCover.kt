package ru.jalrimex.app.ui.karaoke

import androidx.compose.ui.graphics.ImageBitmap

/** Cover art read from the file. Not a data class, so every instance is distinct even for equal bitmaps. */
internal class EmbeddedCover(val bitmap: ImageBitmap?)
