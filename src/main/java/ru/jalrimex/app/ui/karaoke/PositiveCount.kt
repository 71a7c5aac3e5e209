/*
 * Suspending predicate that holds when a count is above zero.
 */
package ru.jalrimex.app.ui.karaoke

// Предикат: счётчик положителен.
internal class PositiveCount : suspend (Int) -> Boolean {
    override suspend fun invoke(count: Int): Boolean = count > 0
}
