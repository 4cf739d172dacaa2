/*
 * Checks LunarUtils.getLunarDateDisplay against fixed dates: lunar new years, leap months and new
 * moons close to midnight.
 */
package com.zalrito.protvlauncher

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test

class LunarUtilsTest {
    /**
     * Takes a 1-based month and sets Calendar's 0-based one after clear(), so the time is
     * midnight. For example, lunar(10, 2, 2024) is 10 February 2024.
     */
    private fun lunar(day: Int, month: Int, year: Int) =
        LunarUtils.getLunarDateDisplay(Calendar.getInstance().apply { clear(); set(year, month - 1, day) })

    @Test
    fun yearBoundariesLeapMonthsAndDaysNearANewMoon() {
        // New year and the day before it
        assertEquals("Mùng 1 tháng 1 · Giáp Thìn", lunar(10, 2, 2024))
        // The day before a new year is day 30 of month 12, shown with the old year's name.
        assertEquals("Ngày 30 tháng 12 · Quý Mão", lunar(9, 2, 2024))
        assertEquals("Mùng 1 tháng 1 · Ất Tỵ", lunar(29, 1, 2025))
        assertEquals("Mùng 1 tháng 1 · Bính Ngọ", lunar(17, 2, 2026))
        // Leap months keep their number; the month after them takes the next one
        assertEquals("Mùng 1 tháng 2 · Quý Mão", lunar(22, 3, 2023))
        assertEquals("Mùng 1 tháng 3 · Quý Mão", lunar(20, 4, 2023))
        assertEquals("Mùng 1 tháng 6 · Ất Tỵ", lunar(25, 7, 2025))
        assertEquals("Mùng 1 tháng 7 · Ất Tỵ", lunar(23, 8, 2025))
        // New moons close to midnight
        assertEquals("Ngày 30 tháng 4 · Đinh Tỵ", lunar(13, 6, 2037))
        assertEquals("Mùng 1 tháng 3 · Mậu Ngọ", lunar(4, 4, 2038))
    }
}
