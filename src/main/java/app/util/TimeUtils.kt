/*
 * Gives the current time, from TrueTime once it is initialized and from the system clock
 * otherwise, and turns clock strings into calendars.
 */
package app.util

import com.instacart.library.truetime.TrueTime
import java.util.Calendar

/**
 * Time of day parsing and current time helpers
 */
object TimeUtils {

  fun getCurrentTimeMillis(): Long {
    return if (TrueTime.isInitialized()) TrueTime.now().time else {
      System.currentTimeMillis()
    }
  }

  fun parseTimeOfDay(time: String): Calendar {
    val tokens: List<String> = time.split(':')
    val hours = tokens[0].toInt()
    val minutes = tokens[1].toInt()
    val seconds = if (tokens.size > 2) tokens[2].toInt() else 0

    // The date and milliseconds stay at now, so "9:30" gives today at 09:30:00 with the current
    // millisecond.
    return Calendar.getInstance().apply {
      set(Calendar.HOUR_OF_DAY, hours)
      set(Calendar.MINUTE, minutes)
      set(Calendar.SECOND, seconds)
    }
  }
}
