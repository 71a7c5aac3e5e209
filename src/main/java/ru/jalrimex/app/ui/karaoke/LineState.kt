/*
 * Three-valued line state; the enum carries no behaviour of its own.
 */
package ru.jalrimex.app.ui.karaoke

internal enum class LineState { CURRENT, NEAR, FAR }
