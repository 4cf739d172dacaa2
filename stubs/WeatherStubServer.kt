// Stand-in for the weather's three outside services, which these machines can't reach: the
// location lookups of ip-api.com and ipapi.co, and open-meteo's forecast. It answers in their JSON
// shapes for a place out of stubs/places.txt, from that place's typical weather for the month.
// Started by the README's start and by the weather tests; WeatherManager reaches it through the
// weather.ipApiUrl, weather.ipapiCoUrl and weather.forecastUrl properties.
package com.zalrito.protvlauncher

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalTime

object WeatherStubServer {
    class Place(val city: String, val lat: Double, val lon: Double, val months: List<List<Int>>)

    val places: List<Place> by lazy {
        File("stubs/places.txt").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
            val (city, lat, lon, months) = line.split(";")
            Place(city, lat.toDouble(), lon.toDouble(), months.split(" ").map { m -> m.split("/").map(String::toInt) })
        }
    }

    /**
     * Serves on a free loopback port as if this machine were in the named place; gives the base URL.
     */
    fun start(city: String): String {
        val place = places.first { it.city == city }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/ip-api/json/" -> """{"status":"success","city":"${place.city}","lat":${place.lat},"lon":${place.lon}}"""
                "/ipapi/json/" -> """{"city":"${place.city}","latitude":${place.lat},"longitude":${place.lon}}"""
                "/v1/forecast" -> forecast(exchange)
                else -> null
            }
            val bytes = (body ?: "Not Found").toByteArray()
            exchange.responseHeaders.add("Content-Type", if (body != null) "application/json" else "text/plain")
            exchange.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    /**
     * For the start: serves the place of -Dweather.place (Hà Nội when unset) and points the weather
     * at it, unless the weather's URLs are given already.
     */
    fun startForSession() {
        if (System.getProperty("weather.forecastUrl") != null) return
        pointAt(start(System.getProperty("weather.place", "Hà Nội")))
    }

    fun pointAt(base: String) {
        System.setProperty("weather.ipApiUrl", "$base/ip-api/json/")
        System.setProperty("weather.ipapiCoUrl", "$base/ipapi/json/")
        System.setProperty("weather.forecastUrl", "$base/v1/forecast")
    }

    // The nearest place's typical weather: today and the six days after it, and now, warmest at 14:00.
    private fun forecast(exchange: HttpExchange): String {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
            val (k, v) = (it.split("=", limit = 2) + "").take(2)
            k to URLDecoder.decode(v, "UTF-8")
        }
        // Open-meteo sends this error object with HTTP 400; here it goes out with 200.
        val lat = query["latitude"]?.toDoubleOrNull() ?: return """{"error":true,"reason":"latitude"}"""
        val lon = query["longitude"]?.toDoubleOrNull() ?: return """{"error":true,"reason":"longitude"}"""
        val place = places.minBy { (it.lat - lat) * (it.lat - lat) + (it.lon - lon) * (it.lon - lon) }
        val days = (0L until 7L).map { LocalDate.now().plusDays(it) }
        val month = { d: LocalDate -> place.months[d.monthValue - 1] }
        val (max, min, code) = month(days[0])
        val warmth = (1 + Math.cos((LocalTime.now().hour - 14) / 24.0 * 2 * Math.PI)) / 2
        val now = Math.round((min + (max - min) * warmth) * 10) / 10.0
        // Open-meteo returns only the variables and days asked for; this ignores every parameter
        // but latitude and longitude.
        return """{"latitude":${place.lat},"longitude":${place.lon},""" +
            """"current":{"temperature_2m":$now,"weathercode":$code},""" +
            """"daily":{"time":[${days.joinToString(",") { "\"$it\"" }}],""" +
            """"temperature_2m_max":[${days.joinToString(",") { "${month(it)[0]}.0" }}],""" +
            """"temperature_2m_min":[${days.joinToString(",") { "${month(it)[1]}.0" }}],""" +
            """"weathercode":[${days.joinToString(",") { "${month(it)[2]}" }}]}}"""
    }
}
