/*
 * Looks up the device's approximate location from an IP geolocation service, then asks Open-Meteo
 * for current conditions and a daily forecast at those coordinates and packs the result into a
 * WeatherData. If the first lookup replies with non-JSON or without status "success", Hanoi's
 * coordinates are used. If that lookup throws, a second geolocation service is tried instead. All
 * network work runs on the IO dispatcher through one shared OkHttp client, any exception on the
 * way yields null, and each endpoint can be replaced through a JVM system property.
 */
package com.zalrito.protvlauncher

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object WeatherManager {

    /**
     * Every request in this object goes through this one client, so connections are pooled; each
     * call fails after 10 seconds without connecting or without data arriving.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    suspend fun fetchWeatherData(): WeatherData? = withContext(Dispatchers.IO) {
        try {
            var city = "Hà Nội"
            var lat = 21.0285
            var lon = 105.8542
            // Only exceptions thrown in this block reach the fallback service; a reply that parses
            // but is not "success" keeps the Hanoi defaults instead.
            try {
                val ipResponse = client.newCall(Request.Builder().url(System.getProperty("weather.ipApiUrl", "http://ip-api.com/json/")).build()).execute()
                val ipBody = ipResponse.body?.string() ?: ""
                // A body not starting with "{" (for example an HTML error page) is never handed to
                // JSONObject.
                if (!ipBody.startsWith("{")) {
                    city = "Hà Nội"
                    lat = 21.0285
                    lon = 105.8542
                } else {
                    val json = JSONObject(ipBody)
                    if (json.optString("status") != "success") {
                        city = "Hà Nội"
                        lat = 21.0285
                        lon = 105.8542
                    } else {
                        city = json.optString("city", "Hà Nội")
                        lat = json.optDouble("lat", 21.0285)
                        lon = json.optDouble("lon", 105.8542)
                    }
                }
            } catch (e: Exception) {
                // Fallback to ipapi.co
                val fallbackResponse = client.newCall(Request.Builder().url(System.getProperty("weather.ipapiCoUrl", "https://ipapi.co/json/")).build()).execute()
                // An exception from this second service is not caught here, so it reaches the
                // outer catch and the whole fetch returns null.
                val fallbackBody = fallbackResponse.body?.string() ?: ""
                if (fallbackBody.startsWith("{")) {
                    val fallbackJson = JSONObject(fallbackBody)
                    // This service uses the keys latitude and longitude rather than lat and lon.
                    city = fallbackJson.optString("city", city)
                    lat = fallbackJson.optDouble("latitude", lat)
                    lon = fallbackJson.optDouble("longitude", 105.8542)
                } else {
                    lon = 105.8542
                }
            }

            // Fetch current temperature + 3-day forecast
            val url = "${System.getProperty("weather.forecastUrl", "https://api.open-meteo.com/v1/forecast")}?latitude=$lat&longitude=$lon&current=temperature_2m,weathercode&daily=weathercode,temperature_2m_max,temperature_2m_min&timezone=auto"
            val weatherResponse = client.newCall(Request.Builder().url(url).build()).execute()
            val weatherBody = weatherResponse.body?.string() ?: ""
            if (!weatherBody.startsWith("{")) return@withContext null
            val weatherJson = JSONObject(weatherBody)
            val currentJson = weatherJson.optJSONObject("current") ?: return@withContext null

            // Parse 3-day forecast
            val forecastDays = mutableListOf<ForecastDay>()
            val daily = weatherJson.optJSONObject("daily") ?: return@withContext null
            val times = daily.optJSONArray("time")
            val maxTemps = daily.optJSONArray("temperature_2m_max")
            val minTemps = daily.optJSONArray("temperature_2m_min")
            val codes = daily.optJSONArray("weathercode")
            if (times != null && maxTemps != null && minTemps != null && codes != null) {
                // At most three days are kept: a seven-entry time array gives count 3, a two-entry
                // one gives 2, and the other arrays are read with defaults if shorter.
                val count = minOf(times.length(), 3)
                for (i in 0 until count) {
                    val rawDate = times.optString(i, "")
                    val displayDate = try {
                        val parts = rawDate.split("-")
                        // A date of the form YYYY-MM-DD is shown as DD/MM; anything that does not
                        // split into exactly three parts is shown unchanged.
                        if (parts.size == 3) "${parts[2]}/${parts[1]}" else rawDate
                    } catch (_: Exception) { rawDate }
                    // Missing entries read as 0.0 or 0, and toInt truncates toward zero, so 23.8
                    // becomes 23 and -0.5 becomes 0.
                    forecastDays.add(ForecastDay(
                        dayName = displayDate,
                        maxTemp = maxTemps.optDouble(i, 0.0).toInt(),
                        minTemp = minTemps.optDouble(i, 0.0).toInt(),
                        weatherCode = codes.optInt(i, 0)
                    ))
                }
            }

            WeatherData(
                currentTemp = currentJson.optDouble("temperature_2m", 0.0).toInt(),
                currentDesc = weatherCodeToVietnamese(currentJson.optInt("weathercode", 0)),
                city = city,
                forecast = forecastDays
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Groups numeric weather codes into Vietnamese labels; any code not listed falls to the
     * generic label in the else branch.
     */
    private fun weatherCodeToVietnamese(code: Int): String {
        return when (code) {
            0 -> "Trời quang"
            1, 2, 3 -> "Nhiều mây"
            45, 48 -> "Sương mù"
            61, 63, 65 -> "Mưa"
            80, 81, 82 -> "Mưa rào"
            95, 96, 99 -> "Giông"
            71, 73, 75 -> "Tuyết"
            51, 53, 55 -> "Mưa phùn"
            else -> "Nhiệt độ"
        }
    }
}
