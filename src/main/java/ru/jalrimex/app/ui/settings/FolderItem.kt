/*
 * Draws one row of a lazy folder list for a given index: the path at that index, cut to one
 * ellipsized line, and a close button. Pressing the button first hands the path to onRemoveFolder
 * and then writes it into lastRemoved, a state shared with the caller. Rows look paths up by
 * index, so items must match the list the lazy layout was built from.
 */
package ru.jalrimex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.jalrimex.app.ui.theme.JalrimexColors
import ru.jalrimex.app.ui.theme.JalrimexTokens
import ru.jalrimex.app.ui.theme.JalrimexType

/** One row of the folder list: the folder path and a button that removes it. */
class FolderItem(
    private val items: List<String>,
    private val c: JalrimexColors,
    private val t: JalrimexType,
    private val onRemoveFolder: (String) -> Unit,
    private val lastRemoved: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index comes from the lazy list and must be within items; an index past the end throws.
        val path = items[index]
        // Padding outside the clip spaces rows apart, while padding inside keeps the text off the
        // rounded edge, with just 4 dp beside the button.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(JalrimexTokens.radiusButton))
                .background(c.surface)
                .padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the text only the width the button leaves, so a long path is
            // ellipsized instead of pushing the button out.
            Text(path, color = c.textMid, style = t.body, modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            // Removes the folder and remembers it as the last removed one
            val doRemove = remember(onRemoveFolder, path) {
                {
                    onRemoveFolder(path)
                    lastRemoved.value = path
                }
            }
            // Keyed on the callback and path, doRemove stays the same lambda across recompositions
            // until either changes.
            IconButton(onClick = doRemove) {
                // The string is the icon's content description for accessibility services.
                Icon(Icons.Filled.Close, "Убрать", Modifier.size(18.dp), tint = c.textLow)
            }
        }
    }
}
