/*
 * Exception whose message joins the cause's message with the JSON text that failed.
 */
package analytics

class JsonParseException(json: String, throwable: Throwable) : Exception("JSON parse exception: ${throwable.message}\nJSON object: $json", throwable)
