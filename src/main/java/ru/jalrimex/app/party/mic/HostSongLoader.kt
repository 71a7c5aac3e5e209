package ru.jalrimex.app.party.mic

import android.content.Context
import ru.jalrimex.app.data.Track
import ru.jalrimex.app.party.LocalSongLoader
import ru.jalrimex.app.party.NetUtil
import ru.jalrimex.app.party.proto.LoadSong
import ru.jalrimex.app.party.proto.PartyConst

/** Песня хоста-микрофона для сцены: трек отдаёт [TrackServer] этого телефона. */
object HostSongLoader {

    fun wifiIpv4(context: Context): String? = NetUtil.wifiIpv4(context)

    /** Разрешает трек на [TrackServer] и собирает LoadSong с его URL `http://<host>:48124/track/<id>`. */
    suspend fun buildLoadSong(context: Context, track: Track, host: String): LoadSong {
        PartyClient.allowTrack(track.id)
        val song = LocalSongLoader.build(context, track)
        return LoadSong(
            title = song.title,
            artist = song.artist,
            durationMs = song.durationMs,
            doc = song.doc,
            trackUrl = "http://$host:${PartyConst.TRACK_HTTP_PORT}/track/${track.id}",
            artJpegB64 = song.artJpegB64,
        )
    }
}
