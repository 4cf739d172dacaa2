/*
 * An immutable value holding a dayName, maxTemp, minTemp and weatherCode per day.
 */
package com.zalrito.protvlauncher

data class ForecastDay(
    val dayName: String,
    val maxTemp: Int,
    val minTemp: Int,
    val weatherCode: Int
)
