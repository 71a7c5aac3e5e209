package ru.jalrimex.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Собственный preferences DataStore приложения (файл jalrimex_prefs).
internal val Context.jalrimexDataStore: DataStore<Preferences> by preferencesDataStore(name = "jalrimex_prefs")
