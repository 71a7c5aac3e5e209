package ru.jalrimex.app.data

import kotlinx.serialization.Serializable

/**
 * Личные данные фаната: избранное, история прослушиваний и рекорды пения.
 *
 * @param favorites id избранных песен.
 * @param history статистика по каждой прослушанной песне.
 * @param records рекорд пения по каждой песне.
 * @param lastSungDay последний день, когда пели.
 * @param streak длина текущей серии дней с пением.
 */
@Serializable
data class PersonalData(
    val favorites: Set<String> = emptySet(),
    val history: Map<String, PlayStat> = emptyMap(),
    val records: Map<String, SingRecord> = emptyMap(),
    val lastSungDay: Long = 0,
    val streak: Int = 0,
)
