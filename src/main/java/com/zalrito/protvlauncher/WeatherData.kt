/*
 * Current temperature, description and city, plus a list of forecast days.
 */
package com.zalrito.protvlauncher

data class WeatherData(
    val currentTemp: Int,
    val currentDesc: String,
    val city:        String,
    val forecast:    List<ForecastDay>
)
