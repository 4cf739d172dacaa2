/*
 * Turns a Gregorian Calendar date into a lunar day, month and year label with Vietnamese names.
 * The date becomes an integer day number through jdFromDate. getNewMoonDay then gives the day its
 * month starts on, and getLunarMonth11 finds the month-11 starts around it so the month can be
 * counted. sunLongitude maps a day to one of twelve sectors, which drives both the month-11 choice
 * and leap-month detection.
 */
package com.zalrito.protvlauncher

import java.util.Calendar
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin

object LunarUtils {
    
    fun getLunarDateDisplay(cal: Calendar): String {
        val dd = cal.get(Calendar.DAY_OF_MONTH)
        val mm = cal.get(Calendar.MONTH) + 1
        val yy = cal.get(Calendar.YEAR)

        val jd = jdFromDate(dd, mm, yy)
        // k indexes getNewMoonDay. Month k+1 is tried first, and month k is used when k+1 starts
        // after jd.
        val k = floor((jd - 2415021.076998695) / 29.530588853).toInt()
        
        var monthStart = getNewMoonDay(k + 1)
        if (monthStart > jd) monthStart = getNewMoonDay(k)
        
        var a11 = getLunarMonth11(yy)
        val b11: Int
        var yearOfCanChi = yy
        
        // a11 and b11 end up as the month-11 starts just before and just after monthStart. If this
        // year's month 11 is already past, the year label starts at yy+1.
        if (a11 >= monthStart) {
            b11 = a11
            a11 = getLunarMonth11(yy - 1)
        } else {
            yearOfCanChi = yy + 1
            b11 = getLunarMonth11(yy + 1)
        }
        val day = jd - monthStart + 1
        // Months are counted from a11 in floored 29-day steps, with month 11 at diff 0. For
        // example, diff 2 gives 13, which later wraps to 1.
        val diff = floor((monthStart - a11) / 29.0).toInt()
        var monthNum = diff + 11

        // Handle Leap Month
        if (b11 - a11 > 365) {
             val leapIndex = floor((a11 - 2415021.076998695) / 29.530588853 + 0.5).toInt()
             var last = 1
             var arc = sunLongitude(getNewMoonDay(leapIndex + 1))
             // Stops at the first new moon whose sun sector equals the previous one's. last holds
             // the index before that repeat, or 13 if nothing repeats.
             for (i in 2..13) {
                 val ts = sunLongitude(getNewMoonDay(leapIndex + i))
                 if (ts == arc) {
                     break // Repeated sun longitude: leap month found
                 }
                 last = i
                 arc = ts
             }
             // Months from the leap month on are shifted back by one
             if (diff >= last) {
                 monthNum = diff + 10
             }
        }
        if (monthNum > 12) monthNum -= 12
        // Months 11 and 12 within four months of a11 take the year before yearOfCanChi.
        if (monthNum >= 11 && diff < 4) yearOfCanChi--
        
        // Heavenly Stems
        val can = arrayOf("Giáp", "Ất", "Bính", "Đinh", "Mậu", "Kỷ", "Canh", "Tân", "Nhâm", "Quý")
        val chi = arrayOf("Tý", "Sửu", "Dần", "Mão", "Thìn", "Tỵ", "Ngọ", "Mùi", "Thân", "Dậu", "Tuất", "Hợi")
        
        // For example, yearOfCanChi 10 gives can[16 % 10] = "Canh" and chi[18 % 12] = "Ngọ".
        val canYear = can[(yearOfCanChi + 6) % 10] 
        val chiYear = chi[(yearOfCanChi + 8) % 12]
        
        val dayName = if (day == 1) "Mùng 1" else "Ngày $day"
        
        return "$dayName tháng $monthNum · $canYear $chiYear"
    }

    // --- Helper Functions ---

    private fun getNewMoonDay(k: Int): Int {
        val T = k.toDouble() / 1236.85
        val T2 = T * T
        val T3 = T2 * T
        val dr = Math.PI / 180
        var Jd1 = 2415020.75933 + 29.53058868 * k + 0.0001178 * T2 - 0.000000155 * T3 + 0.00033 * sin((166.56 + 132.87 * T - 0.009173 * T2) * dr)
        val M = 359.2242 + 29.10535608 * k - 0.0000333 * T2
        val Mprime = 306.0253 + 385.81691806 * k + 0.0107306 * T2
        val F = 21.2964 + 390.67050646 * k - 0.0016528 * T2
        
        var C1 = (0.1734 - 0.000393 * T) * sin(M * dr) + 0.0021 * sin(2 * dr * M) - 0.4068 * sin(Mprime * dr) + 
                0.0161 * sin(2 * dr * Mprime) - 0.0004 * sin(3 * dr * Mprime) + 0.0104 * sin(2 * dr * F) - 
                0.0051 * sin((M + Mprime) * dr) - 0.0074 * sin((M - Mprime) * dr) + 
                0.0004 * sin((2 * F + M) * dr) - 0.0004 * sin((2 * F - M) * dr) - 
                0.0006 * sin((2 * F + Mprime) * dr) + 0.001 * sin((2 * F - Mprime) * dr) + 
                0.0005 * sin((2 * Mprime + M) * dr)
              
        var deltaT: Double
        if (T < -11) {
           deltaT = 0.001 + 0.000839 * T + 0.0002261 * T2
        } else {
           deltaT = -0.000278 + 0.000265 * T + 0.000262 * T2
        }
        
        // Round to the local day (time zone offset of 7 hours)
        return floor(Jd1 + C1 - deltaT + 0.5 + 0.2916666666666667).toInt()
    }
    
    private fun sunLongitude(jdn: Int): Int {
        val T = (jdn - 2451545.5 - 7 / 24.0) / 36525.0
        val T2 = T * T
        val dr = Math.PI / 180
        val M = 357.5291 + 35999.0503 * T - 0.0001559 * T2
        val L0 = 280.46645 + 36000.76983 * T + 0.0003032 * T2
        var DL = (1.9146 - 0.004817 * T - 0.000014 * T2) * sin(dr * M) + (0.019993 - 0.000101 * T) * sin(dr * 2 * M)
        var L = L0 + DL
        L = L * dr
        L -= 2 * PI * (floor(L / (2 * PI)))
        // L has been reduced into [0, 2π), so the result is a sector from 0 to 11, each π/6 wide.
        return floor(L / PI * 6).toInt()
    }
    
    private fun jdFromDate(dd: Int, mm: Int, yy: Int): Int {
        // a is 1 for January and February, so months count from March: mm 1 gives m 10, and mm 3
        // gives m 0.
        val a = floor((14 - mm) / 12.0).toInt()
        val y = yy + 4800 - a
        val m = mm + 12 * a - 3
        var jdn = dd + floor((153.0 * m + 2) / 5.0).toInt() + 365 * y + floor((y / 4.0)).toInt() - floor((y / 100.0)).toInt() + floor((y / 400.0)).toInt() - 32045
        // Results below 2299161 are recomputed without the /100 and /400 terms and with a
        // different constant.
        if (jdn < 2299161) {
            jdn = dd + floor((153.0 * m + 2) / 5.0).toInt() + 365 * y + floor((y / 4.0)).toInt() - 32083
        }
        return jdn
    }
    
    private fun getLunarMonth11(yy: Int): Int {
        val off = jdFromDate(31, 12, yy) - 2415021
        val k = floor(off / 29.530588853).toInt()
        var nm = getNewMoonDay(k)
        val sunLong = sunLongitude(nm) // sun longitude at start of lunar month
        // When new moon k falls in sector 9 or higher, new moon k - 1 is returned instead.
        if (sunLong >= 9) {
           nm = getNewMoonDay(k - 1)
        }
        return nm
    }
}
