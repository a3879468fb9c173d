package com.quatevik.krakendoa.data.utils

import java.util.Calendar

class TimeUtils {

    companion object{

         /**
          * Returns milliseconds until the next dayTimeHour:00. At 08:30 with hour 7 the target is
          * tomorrow 07:00, giving 22.5 h. At exactly 07:00 it also moves to tomorrow.
          */
         fun calculateMillisToNextDayTime(dayTimeHour : Int): Long {
             val currentCalendar = Calendar.getInstance()
             val currentHour = currentCalendar.get(Calendar.HOUR_OF_DAY)

             // Create a target time at the given hour of the current day
             val targetTime = (currentCalendar.clone() as Calendar).apply {
                 set(Calendar.HOUR_OF_DAY, dayTimeHour)
                 set(Calendar.MINUTE, 0)
                 set(Calendar.SECOND, 0)
                 set(Calendar.MILLISECOND, 0)
             }

             // If the current hour is at or past the target hour, increment by a day
             if (currentHour >= dayTimeHour) {
                 targetTime.add(Calendar.DAY_OF_MONTH, 1)
             }

            return targetTime.timeInMillis - currentCalendar.timeInMillis

        }

         /**
          * This never rolls over to the next day, so the result is negative once nightTimeHour has
          * passed. For example, at 22:00 with hour 21 it gives -1 h.
          */
         fun calculateMillisToNextNightTime(nightTimeHour: Int): Long {
             val currentCalendar = Calendar.getInstance()

             val targetTime = (currentCalendar.clone() as Calendar).apply {
                 set(Calendar.HOUR_OF_DAY, nightTimeHour)
                 set(Calendar.MINUTE, 0)
                 set(Calendar.SECOND, 0)
                 set(Calendar.MILLISECOND, 0)
             }

            return  targetTime.timeInMillis - currentCalendar.timeInMillis
        }

    }

}
