/*
 * Switches to the PartyJoin screen when the activity holds a non-null deep-link join.
 */
package ru.jalrimex.app

import androidx.compose.runtime.MutableState

internal fun checkDeepLinkJoin(activity: MainActivity, screen: MutableState<Screen>) {
    if (activity.deepLinkJoin.value != null) {
        screen.value = Screen.PartyJoin
    }
}
