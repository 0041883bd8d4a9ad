/*
 * Helpers that fall back from a null or empty string and that join two arrays.
 */
package app.util

import java.util.Arrays

/**
 * String and array utilities
 */
object ValueUtils {

  @JvmStatic
  fun firstNonEmpty(str: String?, default: String): String {
    return if (str == null) default
    else if (str.isNotEmpty()) str
    else default
  }
  /**
   * Concatenate two arrays
   */
  @JvmStatic
  fun <T> concatArrays(array1: Array<T>, array2: Array<T>?): Array<T> {
    if (array2 == null) {
      return array1
    } else {
      // copyOf pads with nulls up to the combined length, so sizes 2 and 3 give 5, and array2 then
      // fills indexes 2 to 4.
      val result = Arrays.copyOf(array1, array1.size + array2.size)
      System.arraycopy(array2, 0, result, array1.size, array2.size)
      return result
    }
  }
}
