package ru.jalrimex.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Jalrimex type scale; every style uses the Golos Text font family.
data class JalrimexType(
    val lyricCurrent: TextStyle = TextStyle(
        fontFamily = golosText,
        fontWeight = FontWeight(700),
        fontSize = 23.sp,
        lineHeight = 30.sp,
    ),
    val lyricNear: TextStyle = TextStyle(
        fontFamily = golosText,
        fontWeight = FontWeight(500),
        fontSize = 17.sp,
        lineHeight = 24.sp,
    ),
    val original: TextStyle = TextStyle(
        fontFamily = golosText,
        fontWeight = FontWeight(400),
        fontSize = 15.sp,
        lineHeight = 21.sp,
    ),
    val titleL: TextStyle = TextStyle(
        fontFamily = golosText,
        fontWeight = FontWeight(700),
        fontSize = 22.sp,
        lineHeight = 28.sp,
    ),
    val titleM: TextStyle = TextStyle(
        fontFamily = golosText,
        fontWeight = FontWeight(600),
        fontSize = 17.sp,
        lineHeight = 22.sp,
    ),
    val body: TextStyle = TextStyle(
        fontFamily = golosText,
        fontWeight = FontWeight(400),
        fontSize = 15.sp,
        lineHeight = 23.sp,
    ),
    val label: TextStyle = TextStyle(
        fontFamily = golosText,
        fontWeight = FontWeight(500),
        fontSize = 13.sp,
        lineHeight = 16.sp,
    ),
)
