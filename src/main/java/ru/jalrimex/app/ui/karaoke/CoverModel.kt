package ru.jalrimex.app.ui.karaoke

import androidx.compose.ui.graphics.ImageBitmap

/** Cover image: an embedded bitmap or a remote URL. */
data class CoverModel(
    val embedded: ImageBitmap?,
    val remoteUrl: String?,
)
