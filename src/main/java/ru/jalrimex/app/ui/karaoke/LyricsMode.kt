/*
 * Three lyrics modes as plain enum constants, with no behaviour.
 */
package ru.jalrimex.app.ui.karaoke

enum class LyricsMode { BILINGUAL, TRANSLATION, ORIGINAL }
