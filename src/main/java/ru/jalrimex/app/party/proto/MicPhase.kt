/*
 * Lists the connection phases a mic client can report.
 */
package ru.jalrimex.app.party.proto

enum class MicPhase { IDLE, CONNECTING, IN_ROOM, DENIED, LOST }
