/*
 * Picks a joke title for a score by checking thresholds from highest down, so 80 gets the 75 title
 * and 49 falls through to the last one.
 */
package ru.jalrimex.app.party.proto

/** Шуточное звание по очкам. */
fun scoreTitle(score: Int): String = when {
    score >= 90 -> "Легенда вечеринки"
    score >= 75 -> "Звезда"
    score >= 50 -> "Голос"
    else -> "Душа компании"
}
