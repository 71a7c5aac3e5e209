package ru.jalrimex.app.party.proto

import kotlinx.serialization.Serializable

// ── Управляющие сообщения; в JSON различаются по дискриминатору "type".

@Serializable
sealed interface PartyMsg
