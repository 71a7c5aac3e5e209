package ru.jalrimex.app.party.proto

/** Фаза партии на сцене. */
enum class StagePhase { WAITING, LOBBY, PLAYING, RESULTS }
