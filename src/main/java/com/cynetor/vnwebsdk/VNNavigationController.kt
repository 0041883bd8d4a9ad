/*
 * All five show methods funnel into show and differ only in the string resource holding the
 * section URL. The theme is read at each call, so CyneTorWeb.initialize must run before a show
 * call for the theme to apply.
 */
package com.cynetor.vnwebsdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.ksu.gameday.R

/**
 * Opens the web ordering screen at one section, with the theme from CyneTorWeb as a query
 * parameter.
 */
object VNNavigationController {
    fun showFnB(activity: Activity) = show(activity, R.string.vn_url_fnb)

    fun showMerchandise(activity: Activity) = show(activity, R.string.vn_url_merchandise)

    fun showExperiences(activity: Activity) = show(activity, R.string.vn_url_experiences)

    fun showOrderHistory(activity: Activity) = show(activity, R.string.vn_url_order_history)

    fun showWallet(activity: Activity) = show(activity, R.string.vn_url_wallet)

    private fun show(activity: Activity, urlRes: Int) {
        val url = Uri.parse(activity.getString(urlRes)).buildUpon()
        // With no theme set, the URL is passed on unchanged; appendQueryParameter encodes the
        // theme value.
        CyneTorWeb.theme?.let { url.appendQueryParameter("theme", it) }
        activity.startActivity(
            Intent(activity, VNWebActivity::class.java).putExtra(VNWebActivity.EXTRA_URL, url.build().toString())
        )
    }
}
