/*
 * Party message reporting score, coveragePct, comboMax and penaltyPct under the name
 * "scoreReport"; decoding falls back to ENERGY when mode is absent.
 */
package ru.jalrimex.app.party.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("scoreReport")
data class ScoreReport(val score: Int, val coveragePct: Int, val comboMax: Int,
                       val penaltyPct: Int, val mode: ScoreMode = ScoreMode.ENERGY) : PartyMsg
