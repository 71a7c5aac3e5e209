/*
 * Draws the settings screen from values the caller passes in and reports every user choice back
 * through callbacks, without changing the folder set, the show-all flag or the sleep setting
 * itself. The only local state is lastRemoved, the path of the folder removed most recently. A
 * remove tap calls onRemoveFolder and stores that path, which shows an undo row and starts a
 * six-second timer. A tap on the undo row hands the path to onRestoreFolder. The folder list and
 * the switch change on screen only after the caller recomposes with new arguments.
 */
package ru.jalrimex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.jalrimex.app.ui.theme.Jalrimex
import ru.jalrimex.app.ui.theme.JalrimexColors
import ru.jalrimex.app.ui.theme.JalrimexTokens
import ru.jalrimex.app.ui.theme.JalrimexType

/**
 * Settings: show-all-music toggle, sleep timer, folder management, about.
 *
 * Folder list logic:
 *   - "Показывать всю музыку" ON  → track list is not limited to the chosen folders.
 *   - OFF + folders set            → only tracks from those folders.
 *   - Add button: 32 dp accent circle with an accentOn "+" glyph.
 *   - After a folder is removed, a 6-second "Undo" row lets the user restore it.
 */
@Composable
fun SettingsScreen(
    folders: Set<String>,
    showAll: Boolean,
    version: String,
    onAddFolder: () -> Unit,
    onRemoveFolder: (String) -> Unit,
    onRestoreFolder: (String) -> Unit = {},
    onSetShowAll: (Boolean) -> Unit,
    onBack: () -> Unit,
    sleepMinutes: Int = 0,
    onCycleSleep: () -> Unit = {},
) {
    val colors = Jalrimex.colors
    val type = Jalrimex.type

    // Undo snackbar state: most-recently removed folder (null = no pending undo).
    var lastRemoved by remember { mutableStateOf<String?>(null) }
    // The effect is keyed on lastRemoved, so each change cancels the running delay and starts a
    // new run. If folder A is removed at 0 s and folder B at 4 s, the row shows B until 10 s and A
    // can no longer be restored from here. Setting the value to null also cancels the delay, and
    // the null run exits at once.
    LaunchedEffect(lastRemoved) {
        if (lastRemoved != null) {
            // The delay is in milliseconds, so this is six seconds.
            delay(6_000)
            // Clearing re-keys the effect with null, which removes the undo row and ends the
            // cycle.
            lastRemoved = null
        }
    }

    // systemBarsPadding insets the whole screen so the header and the list stay clear of the
    // status and navigation bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .systemBarsPadding(),
    ) {
        // Header row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back only calls onBack. lastRemoved lives in remember, so a pending undo is dropped
            // when the screen leaves composition.
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                    tint = colors.textMid,
                )
            }
            Text("Настройки", color = colors.textHi, style = type.titleL)
        }

        // weight(1f) gives the list all the height left under the header, so long folder lists
        // scroll inside it instead of growing past the screen.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 20.dp),
        ) {
            // "Показывать всю музыку" toggle
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Показывать всю музыку", color = colors.textHi, style = type.titleM)
                        Text(
                            "Не только выбранные папки",
                            color = colors.textLow,
                            style = type.label,
                        )
                    }
                    // The switch is controlled: checked always comes from showAll and onSetShowAll
                    // gets the requested value. The thumb moves only once the caller passes the
                    // new showAll back in.
                    Switch(
                        checked = showAll,
                        onCheckedChange = onSetShowAll,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colors.accent,
                            checkedTrackColor = colors.accentPressed,
                            uncheckedThumbColor = colors.textMid,
                            uncheckedTrackColor = colors.surfaceHi,
                        ),
                    )
                }
            }

            // Sleep timer: tapping the row asks the caller to switch to the next setting.
            item {
                // The row is the click target and is announced as a button to accessibility
                // services. The screen does not work out the next timer value; it only calls
                // onCycleSleep and shows whatever sleepMinutes comes back.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onCycleSleep)
                        .semantics { role = Role.Button }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Таймер сна", color = colors.textHi, style = type.titleM)
                        Text(
                            "Поставить на паузу через время",
                            color = colors.textLow,
                            style = type.label,
                        )
                    }
                    // A positive value is shown as minutes left in the accent colour, so 15 reads
                    // "осталось 15 мин". Zero or a negative value shows "Выкл" in the low-contrast
                    // colour.
                    Text(
                        text = if (sleepMinutes > 0) "осталось $sleepMinutes мин" else "Выкл",
                        color = if (sleepMinutes > 0) colors.accent else colors.textLow,
                        style = type.titleM,
                    )
                }
            }

            // Folder section header with add-button
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Папки библиотеки",
                        modifier = Modifier.weight(1f),
                        color = colors.textHi,
                        style = type.titleM,
                    )
                    // "+" button: 32 dp accent circle inside a touch-sized target
                    Box(
                        modifier = Modifier
                            .size(JalrimexTokens.touchMin)
                            .clickable(onClick = onAddFolder)
                            .semantics { role = Role.Button },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The visible 32 dp circle is centred inside an outer box of touchMin
                        // size, so the tappable area is larger than the drawn glyph.
                        Box(modifier = Modifier.size(32.dp).background(colors.accent, CircleShape), contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = Icons.Filled.Add,
                                contentDescription = "Добавить",
                                modifier = Modifier.size(18.dp),
                                tint = colors.accentOn,
                            )
                        }
                    }
                }
            }

            // Explain that the folders filter the library while show-all is off.
            if (folders.isNotEmpty() && !showAll) {
                // The hint appears only when folders are set and show-all is off, the one case
                // where the folders limit the track list.
                item {
                    Text(
                        text = "Показываются только треки из этих папок. Убери все папки или включи «Показывать всю музыку», чтобы видеть всё.",
                        color = colors.textLow,
                        style = type.label,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
            }

            // Sorting by the full path gives a stable order whatever the set's iteration order is.
            // For example, "/a/z" comes before "/b/a" even though their leaf names would sort the
            // other way.
            val sortedFolders = folders.toList().sorted()
            // No key is given, so rows are matched to paths by position in the sorted list.
            items(sortedFolders) { path ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // Show just the leaf directory name.
                        val label = path.substringAfterLast('/')
                        // Only the text after the last '/' is shown, so "/storage/Music/Rock"
                        // reads "Rock" and a path with no '/' is shown whole. Two folders with the
                        // same leaf name look identical here.
                        Text(label, color = colors.textHi, style = type.titleM)
                    }
                    // The removal is reported before the path is recorded for undo. The row itself
                    // stays until the caller passes a set without this path.
                    TextButton(onClick = {
                        onRemoveFolder(path)
                        lastRemoved = path
                    }) {
                        Text("Удалить", color = colors.accent, style = type.label)
                    }
                }
            }

            // Undo snackbar row (shown right after a delete action)
            val removed = lastRemoved
            // removed is a plain local copy of the delegated state, so it can be smart-cast to
            // non-null. The click lambda and the label both use this snapshot.
            if (removed != null) {
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp)
                            .clip(RoundedCornerShape(JalrimexTokens.radiusButton))
                            .background(colors.surfaceHi)
                            .clickable {
                                // The saved path goes back unchanged. Clearing lastRemoved hides
                                // the row at once and, through the effect key, cancels the pending
                                // six-second timer.
                                onRestoreFolder(removed)
                                lastRemoved = null
                            }
                            .semantics { role = Role.Button }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Single-line ellipsis with weight(1f) keeps a long folder name from
                        // wrapping or pushing "Вернуть" off the row.
                        Text(
                            "Папка убрана: " + removed.substringAfterLast('/'),
                            modifier = Modifier.weight(1f),
                            color = colors.textMid,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = type.label,
                        )
                        Text(
                            "Вернуть",
                            color = colors.accent,
                            style = type.label,
                        )
                    }
                }
            }

            // The closing item adds space after the folder section and shows the version string
            // exactly as the caller passes it.
            item {
                Spacer(Modifier.height(28.dp))
                Text("Лирой $version", color = colors.textLow, style = type.label)
                Text(
                    "Плеер с двуязычным караоке. Тексты и переводы — texts.example",
                    modifier = Modifier.padding(top = 4.dp, bottom = 24.dp),
                    color = colors.textLow,
                    style = type.label,
                )
            }
        }
    }
}
