package ru.jalrimex.app.data

/** Точность синхронизации текста: по звукам, по строкам или примерно. */
enum class SyncTier { PO_ZVUKAM, PO_STROKAM, PRIMERNO }
