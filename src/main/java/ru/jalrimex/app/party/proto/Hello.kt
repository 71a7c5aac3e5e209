/*
 * Party message tagged "hello" carrying token, device id and name, with the version defaulting to
 * the protocol constant.
 */
package ru.jalrimex.app.party.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("hello")
data class Hello(
    val v: Int = PartyConst.PROTO_VERSION,
    val token: String,
    val deviceId: String,
    val name: String,
) : PartyMsg
