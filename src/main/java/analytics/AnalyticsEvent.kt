package analytics

/**
 * A named event with string parameters, kept in the order they were added.
 */
class AnalyticsEvent private constructor(val name: String, val params: Map<String, String?>) {

    class AnalyticsEventBuilder(private val name: String) {
        private val params = LinkedHashMap<String, String?>()

        fun param(key: String, value: String?): AnalyticsEventBuilder {
            params[key] = value
            return this
        }

        fun build(): AnalyticsEvent = AnalyticsEvent(name, LinkedHashMap(params))
    }
}
