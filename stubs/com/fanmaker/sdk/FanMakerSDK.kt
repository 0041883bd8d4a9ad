// Stand-in for the FanMaker SDK's com.fanmaker.sdk.FanMakerSDK (a loyalty service no registry
// serves): keeps what it is given; the user id is whatever was set, or none.
package com.fanmaker.sdk

class FanMakerSDK {
    companion object {
        var apiKey: String? = null
            private set
        var pushNotificationToken: String? = null
        var userID: String? = null
        var locationTrackingEnabled: Boolean = false
            private set

        fun initialize(apiKey: String) {
            this.apiKey = apiKey
        }

        fun enableLocationTracking() {
            locationTrackingEnabled = true
        }

        fun disableLocationTracking() {
            locationTrackingEnabled = false
        }
    }
}
