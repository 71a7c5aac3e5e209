/*
 * Counts down whole minutes on the main thread, then pauses playback through PlayerFacadeImpl.
 * Each arm call cancels any running countdown; armed keeps the chosen length, minutesLeft the
 * remainder, and both return to zero when disarmed or finished.
 */
package ru.jalrimex.app.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object SleepTimer {
    /**
     * SupervisorJob keeps a failed countdown from cancelling the scope, so later arms still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    private val _minutesLeft = MutableStateFlow(0)
    val minutesLeft: StateFlow<Int> = _minutesLeft.asStateFlow()

    private val _armed = MutableStateFlow(0)
    val armed: StateFlow<Int> = _armed.asStateFlow()

    val options: List<Int> = listOf(0, 15, 30, 60)

    fun arm(minutes: Int) {
        job?.cancel()
        val m = minutes.coerceAtLeast(0)
        // Zero or negative minutes act as disarm, since the old job was cancelled above.
        if (m <= 0) {
            _armed.value = 0
            _minutesLeft.value = 0
            return
        }
        _minutesLeft.value = m
        _armed.value = m
        job = scope.launch {
            var left = m
            while (left > 0) {
                _minutesLeft.value = left
                // Arming 15 shows 15 for the first full minute, then 14, and so on.
                delay(60_000)
                left -= 1
            }
            _armed.value = 0
            _minutesLeft.value = 0
            // Time's up: pause playback.
            PlayerFacadeImpl.pause()
        }
    }

    fun disarm() = arm(0)
}
