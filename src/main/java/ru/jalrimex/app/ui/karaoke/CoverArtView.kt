/*
 * Picks a track's cover, either art embedded in the audio file or a fallback network URL, and
 * draws whichever exists. rememberCover reads the module-level LRU caches during composition so a
 * revisited track shows its cover on the first frame. It then runs two effects: the first resolves
 * embedded art for artUri, and the second looks up a remote URL only after that result is known
 * and empty. CoverImage prefers the bitmap, then the URL, then a placeholder icon.
 */
package ru.jalrimex.app.ui.karaoke

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.jalrimex.app.net.CoverArt
import ru.jalrimex.app.ui.theme.Jalrimex

// Кэши переживают перелистывание треков (у каждого трека свой путь):
// возврат назад / вперёд показывают обложку МГНОВЕННО, без мерцания.
private val embeddedCoverCache = LruCoverCache<EmbeddedCover>(24)
/**
 * Keys here are the combined artUri|artist|title strings built in rememberCover, so a retagged
 * track gets its own entry.
 */
private val remoteCoverCache = LruCoverCache<String>(48)

/**
 * Обложка трека: встроенная в аудиофайл (если она уже в LRU-кэше — берётся
 * синхронно, сразу при композиции) или, как фолбэк, по сети.
 */
@Composable
fun rememberCover(artUri: String?, artist: String, title: String): CoverModel {
    val context = LocalContext.current
    // This synchronous hit seeds both states below, so a cached track never passes through the
    // placeholder.
    val cached = artUri?.let { embeddedCoverCache.getSync(it) }

    // Keyed on artUri, so switching tracks resets the state to the new cache result instead of
    // keeping the old cover.
    var artBitmap by remember(artUri) {
        mutableStateOf(cached?.bitmap)
    }
    var artResolved by remember(artUri) {
        mutableStateOf(cached != null)
    }
    // A null artUri still yields a key through the string template, e.g. null, "A", "B" gives
    // "null|A|B".
    val remoteKey = "$artUri|$artist|$title"
    var httpUrl by remember(artUri, artist, title) {
        mutableStateOf(
            remoteCoverCache.getSync(remoteKey),
        )
    }

    LaunchedEffect(artUri) {
        if (artUri == null) {
            artBitmap = null
            artResolved = true
            return@LaunchedEffect
        }
        // A hit here skips loadEmbeddedArt entirely.
        val cached = embeddedCoverCache.getSync(artUri)
        if (cached != null) {
            artBitmap = cached.bitmap
            artResolved = true
            return@LaunchedEffect
        }
        val bmp = loadEmbeddedArt(context, artUri)
        embeddedCoverCache.putSync(artUri, EmbeddedCover(bmp))
        artBitmap = bmp
        artResolved = true
    }

    // Until artResolved is true the condition below yields null, so no network lookup runs while
    // embedded art is loading.
    LaunchedEffect(artResolved, artBitmap, artist, title) {
        val cached = remoteCoverCache.getSync(remoteKey)
        if (cached != null) { httpUrl = cached; return@LaunchedEffect }
        // Example: resolved, no bitmap, artist "" and title "Song" queries CoverArt, while blank
        // artist and title give null.
        val url = if (artResolved && artBitmap == null && (artist.isNotBlank() || title.isNotBlank())) {
            // Failures become null and are not cached, so a later run of this effect tries again.
            runCatching { CoverArt.url(context, artist, title) }.getOrNull()
        } else null
        httpUrl = url
        if (url != null) remoteCoverCache.putSync(remoteKey, url)
    }

    return CoverModel(artBitmap, httpUrl)
}

@Composable
fun CoverImage(
    embedded: ImageBitmap?,
    remoteUrl: String?,
    modifier: Modifier = Modifier,
    corner: Int = 20,
) {
    val c = Jalrimex.colors
    Box(
        modifier = modifier.clip(RoundedCornerShape(corner.dp)).background(c.surfaceHi),
        contentAlignment = Alignment.Center,
    ) {
        when {
            embedded != null -> Image(
                bitmap = embedded,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            remoteUrl != null -> AsyncImage(
                model = remoteUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            else -> Icon(
                Icons.Filled.MusicNote,
                null,
                tint = c.textLow,
                modifier = Modifier.size(48.dp),
            )
        }
    }
}
