/*
 * Declares the analytics events a host receives: user identity and affiliations, RVC and menu item
 * selections, cart additions and removals, checkout start and progress, and completed purchases.
 * No implementation is given here, so what gets recorded depends on the implementing class.
 */
package com.cynetor.vnwebsdk.protocol

interface VNAnalyticsInterface {
    fun trackUserId(id: String)
    fun trackUserAffiliations(affiliations: List<String>)
    fun trackRvcSelection(itemId: String, itemName: String, itemCategory: String)
    fun trackMenuItemSelection(
        itemId: String,
        itemName: String,
        itemCategory: String,
        variant: String,
        price: Double
    )
    fun trackAddItemToCart(
        itemId: String,
        itemName: String,
        itemCategory: String,
        variant: String,
        price: Double,
        quantity: Long,
    )
    fun trackRemoveItemFromCart(
        itemId: String,
        itemName: String,
        itemCategory: String,
        variant: String,
        price: Double,
        quantity: Long,
    )
    fun trackBeginCheckout()
    /**
     * quantity is an Int here while the cart events use Long, and the payment types arrive as one
     * string.
     */
    fun trackCompletedPurchase(
        orderId: String,
        quantity: Int,
        discount: Double,
        tips: Double,
        tax: Double,
        total: Double,
        paymentTypes: String
    )
    /**
     * The state is free text; the interface fixes no set of values.
     */
    fun trackCheckoutProgress(orderId: String, state: String)
}
