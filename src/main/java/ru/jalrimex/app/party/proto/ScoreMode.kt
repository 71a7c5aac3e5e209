/*
 * Three scoring modes, serialized by constant name and used by ScoreReport.
 */
package ru.jalrimex.app.party.proto

import kotlinx.serialization.Serializable

@Serializable
enum class ScoreMode { PITCH, ENERGY, TIME }
