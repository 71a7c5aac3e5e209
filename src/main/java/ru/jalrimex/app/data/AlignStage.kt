package ru.jalrimex.app.data

/** Этапы выравнивания текста по аудио. */
enum class AlignStage { UPLOADING, PROCESSING, DONE, ERROR }
