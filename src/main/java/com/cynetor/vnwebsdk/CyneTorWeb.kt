package com.cynetor.vnwebsdk

/**
 * Holds the theme the next web ordering screen opens with.
 */
object CyneTorWeb {
    var theme: String? = null
        private set

    fun initialize(theme: String) {
        this.theme = theme
    }
}
