package ru.jalrimex.app.ui.karaoke

// Язык выравнивания текста. AUTO — без кода языка; неизвестный код даёт AUTO.
enum class AlignLang(val label: String, val code: String?) {
    AUTO("Авто", null),
    RU("Русский", "ru"),
    EN("English", "en");

    companion object {
        /**
         * A null code matches AUTO, and an unknown code such as "de" also falls back to AUTO.
         */
        fun fromCode(code: String?): AlignLang = entries.find { it.code == code } ?: AUTO
    }
}
