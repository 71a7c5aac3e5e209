package ru.jalrimex.app

/** Какой экран показан. */
enum class Screen { Library, Karaoke, Settings, PartyEntry, Stage, PartyJoin, PartyMic }
