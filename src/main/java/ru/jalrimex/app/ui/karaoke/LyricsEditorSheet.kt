/*
 * Composable full-screen editor that keeps its own editable copy of the text, starting from
 * `initial`. Only the save button passes the current text out, through onSave. The system back
 * gesture and the cancel label both call onCancel and pass nothing.
 */
package ru.jalrimex.app.ui.karaoke

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalrimex.app.ui.theme.Jalrimex
import ru.jalrimex.app.ui.theme.JalrimexTokens

/** Fullscreen editor where the user pastes their own lyrics (or LRC) by hand. */
@Composable
fun LyricsEditorSheet(initial: String, onSave: (String) -> Unit, onCancel: () -> Unit) {
    val c = Jalrimex.colors
    val type = Jalrimex.type
    // Because `remember` has no key, `initial` is read only on first composition; a different
    // `initial` passed later does not replace text the user is editing.
    var text by remember { mutableStateOf(initial) }

    // Enabled unconditionally, so while this sheet is composed every system back press goes to
    // onCancel instead of the default back handling.
    BackHandler(true) { onCancel() }
    // systemBarsPadding insets the content so the header and save button are not drawn under the
    // status or navigation bars.
    Box(Modifier.fillMaxSize().background(c.bg).systemBarsPadding()) {
        Column(Modifier.fillMaxSize().padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight takes all leftover row width, which pushes the cancel label to the
                // right edge.
                Text("Свой текст", Modifier.weight(1f), color = c.textHi, style = type.titleL)
                Text(
                    "Отмена",
                    Modifier.clickable(onClick = onCancel).semantics { role = Role.Button }.padding(8.dp),
                    color = c.textLow,
                    style = type.body
                )
            }
            Spacer(Modifier.height(4.dp))
            // The hint describes timestamped lines, but this composable does no parsing; the raw
            // text goes to onSave unchanged.
            Text(
                "Вставь текст песни. Со временем в формате [00:12.50] строка — сохранится как караоке.",
                color = c.textLow,
                style = type.label
            )
            Spacer(Modifier.height(12.dp))
            // weight(1f) makes the editor fill all vertical space left between the hint and the
            // save button.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(JalrimexTokens.radiusCard))
                    .background(c.surface)
                    .padding(14.dp)
            ) {
                // Box stacks its children, so this placeholder sits under the transparent text
                // field and disappears once the first character is typed.
                if (text.isEmpty()) Text("Текст или .lrc…", color = c.textLow, style = type.body)
                // The field scrolls on its own, so long lyrics stay inside the card rather than
                // growing the column.
                BasicTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    textStyle = type.body.copy(color = c.textHi),
                    cursorBrush = SolidColor(c.accent)
                )
            }
            Spacer(Modifier.height(16.dp))
            // Tapping saves whatever is in the field, including an empty string, with no trimming
            // or validation.
            Text(
                "Сохранить",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(JalrimexTokens.radiusButton))
                    .background(c.accent)
                    .clickable { onSave(text) }
                    .semantics { role = Role.Button }
                    .padding(vertical = 14.dp),
                color = c.accentOn,
                textAlign = TextAlign.Center,
                style = type.titleM
            )
        }
    }
}
