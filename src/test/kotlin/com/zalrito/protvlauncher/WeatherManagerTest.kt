/*
 * Runs WeatherManager.fetchWeatherData against WeatherStubServer. Each test starts the server for
 * one city and points the three weather URL properties at it. It may then re-aim one property to
 * break a single service. Expected values come from that city's row for the current month.
 */
package com.zalrito.protvlauncher

import java.net.ServerSocket
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeatherManagerTest {
    /**
     * Read when each test instance is built, before any test body runs, so restoreProperties can
     * put back what the properties held.
     */
    private val saved = listOf("weather.ipApiUrl", "weather.ipapiCoUrl", "weather.forecastUrl").associateWith { System.getProperty(it) }

    @After
    fun restoreProperties() = saved.forEach { (key, value) -> System.setProperty(key, value) }

    /**
     * The port is freed as soon as use closes the socket, so the URL names a port nothing listens
     * on.
     */
    private fun closedPort() = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }

    @Test
    fun cityTemperatureDescriptionAndThreeDaysFromTheStandIn() {
        WeatherStubServer.pointAt(WeatherStubServer.start("Đà Lạt"))
        val weather = runBlocking { WeatherManager.fetchWeatherData() }!!
        // Each month row is max, min, weather code, in the order the server fills its daily
        // arrays.
        val month = WeatherStubServer.places.first { it.city == "Đà Lạt" }.months[LocalDate.now().monthValue - 1]
        assertEquals("Đà Lạt", weather.city)
        // The server sets the current temperature to min + (max − min) × a factor in 0..1, so it
        // stays within the month's min..max at any hour.
        assertEquals(true, weather.currentTemp in month[1]..month[0])
        val descriptions = mapOf(0 to "Trời quang", 1 to "Nhiều mây", 3 to "Nhiều mây", 63 to "Mưa", 80 to "Mưa rào")
        assertEquals(descriptions[month[2]], weather.currentDesc)
        val days = (0L..2L).map { LocalDate.now().plusDays(it).format(DateTimeFormatter.ofPattern("dd/MM")) }
        assertEquals(days, weather.forecast.map { it.dayName })
        assertEquals(month[0], weather.forecast[0].maxTemp)
        assertEquals(month[1], weather.forecast[0].minTemp)
    }

    @Test
    fun theSecondLocationServiceAnswersWhenTheFirstIsClosed() {
        val base = WeatherStubServer.start("TP. Hồ Chí Minh")
        WeatherStubServer.pointAt(base)
        System.setProperty("weather.ipApiUrl", closedPort())
        assertEquals("TP. Hồ Chí Minh", runBlocking { WeatherManager.fetchWeatherData() }!!.city)
    }

    @Test
    fun nullWhenTheForecastIsNotJson() {
        val base = WeatherStubServer.start("Hà Nội")
        WeatherStubServer.pointAt(base)
        // The server answers an unknown path with 404 and a plain-text Not Found body.
        System.setProperty("weather.forecastUrl", "$base/no-such-path")
        assertNull(runBlocking { WeatherManager.fetchWeatherData() })
    }
}
