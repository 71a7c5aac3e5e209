package ru.jalrimex.app

/** Play-count rule: a track counts as "played" once ≥30% of it has been heard. */
internal fun isPlayedThreshold(fraction: Float): Boolean = fraction >= 0.30f
