/*
 * Enumerates payment instruments; each constant serializes as the same string held in its value
 * property.
 */
package com.cynetor.vnwebsdk.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PaymentMethodInstrument(val value: String) {
    @SerialName("credit_card")
    CREDIT_CARD("credit_card")
}
