/*
 * Five plain enum constants; ordinals follow declaration order, no behaviour.
 */
package ru.jalrimex.app.ui.karaoke

enum class MenuLyricState {
    NONE,
    TEXT,
    TRANSLATED,
    KARAOKE,
    ALIGNING,
}
