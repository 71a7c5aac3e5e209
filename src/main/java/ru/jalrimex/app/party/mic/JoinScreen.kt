package ru.jalrimex.app.party.mic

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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalrimex.app.party.proto.JoinInfo
import ru.jalrimex.app.ui.theme.Jalrimex
import ru.jalrimex.app.ui.theme.JalrimexTokens

/**
 * Подключение микрофоном: имя певца и код сцены (`host:port:token`, как под QR) или ссылка
 * из приглашения [presetInfo]. Неразобранный код показывает ошибку и никуда не подключает.
 */
@Composable
fun JoinScreen(
    defaultSingerName: String,
    onJoin: (JoinInfo, String) -> Unit,
    onBack: () -> Unit,
    presetInfo: JoinInfo? = null,
) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    var name by remember(defaultSingerName) { mutableStateOf(defaultSingerName) }
    var code by remember(presetInfo) { mutableStateOf(presetInfo?.let(::joinCodeOf) ?: "") }
    var error by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().background(c.bg).systemBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = c.textMid)
            }
            Text("Подключиться микрофоном", color = c.textHi, style = t.titleL)
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
            presetInfo?.let {
                Text("Приглашение на вечеринку «${it.roomName}»", color = c.accent, style = t.titleM)
                Spacer(Modifier.height(16.dp))
            }
            Text("Твоё имя", color = c.textMid, style = t.label)
            Spacer(Modifier.height(6.dp))
            JoinField(name, { name = it }, "Певец")
            Spacer(Modifier.height(16.dp))
            Text("Код со сцены", color = c.textMid, style = t.label)
            Spacer(Modifier.height(6.dp))
            JoinField(code, { code = it; error = null }, "адрес:порт:код", KeyboardType.Uri)
            Spacer(Modifier.height(6.dp))
            Text("Код написан под QR на экране сцены", color = c.textLow, style = t.label)
            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = c.error, style = t.body)
            }
            Spacer(Modifier.height(24.dp))
            Text(
                "Подключиться",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(JalrimexTokens.radiusButton))
                    .background(c.accent)
                    .clickable {
                        val info = parseJoinCode(code, presetInfo)
                        if (info == null) error = "Код не распознан — введи его как на сцене: адрес:порт:код"
                        else onJoin(info, name)
                    }
                    .semantics { role = Role.Button }
                    .padding(vertical = 14.dp),
                color = c.accentOn,
                textAlign = TextAlign.Center,
                style = t.titleM,
            )
        }
    }
}

@Composable
private fun JoinField(value: String, onChange: (String) -> Unit, placeholder: String, keyboard: KeyboardType = KeyboardType.Text) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(JalrimexTokens.radiusCard))
            .background(c.surface)
            .padding(14.dp),
    ) {
        if (value.isEmpty()) Text(placeholder, color = c.textLow, style = t.body)
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            textStyle = t.body.copy(color = c.textHi),
            cursorBrush = SolidColor(c.accent),
        )
    }
}

/** Код для ручного ввода — тот же вид, что сцена пишет под QR. */
internal fun joinCodeOf(info: JoinInfo): String = "${info.host}:${info.port}:${info.token}"

/**
 * Код `host:port:token` или ссылка `jalrimex://join?…` → JoinInfo; null, если не разбирается.
 * Неизменённый код из приглашения отдаёт само приглашение (с названием комнаты).
 */
internal fun parseJoinCode(text: String, preset: JoinInfo? = null): JoinInfo? {
    val s = text.trim()
    if (preset != null && s == joinCodeOf(preset)) return preset
    if (s.startsWith("jalrimex://")) return JoinInfo.parse(s)
    val parts = s.split(':')
    if (parts.size != 3 || parts.any { it.isBlank() }) return null
    val port = parts[1].toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
    return JoinInfo(parts[0], port, parts[2], "Лирой")
}
