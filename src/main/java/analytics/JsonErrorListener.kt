/*
 * Callback that receives a JSON text that failed to parse, together with the error that caused the
 * failure.
 */
package analytics

interface JsonErrorListener {
    fun onJsonParseError(jsonObject: String?, throwable: Throwable)
}
