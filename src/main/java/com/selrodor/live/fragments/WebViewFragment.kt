/*
 * Shows a web page inside an action-bar fragment, with the URL and the toolbar title passed in
 * through newInstance arguments. onViewCreated sets the title, turns on JavaScript and DOM
 * storage, and sets up wide-viewport overview layout. It then installs a default WebViewClient and
 * WebChromeClient so that navigation stays inside the view, and loads the URL. The up indicator is
 * replaced with a menu icon.
 */
package com.selrodor.live.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.selrodor.live.R

class WebViewFragment : ActionBarFragment() {

    /**
     * A missing URL throws when the view is created; a missing title leaves the toolbar text
     * empty.
     */
    private fun getPageUrl() = arguments?.getString(ARG_URL) ?: throw IllegalStateException("URL is not set")
    private fun getPageTitle() = arguments?.getString(ARG_TITLE)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cue_fragment_webview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.cue_toolbar_title).text = getPageTitle()

        view.findViewById<WebView>(R.id.cue_webview).run {
            settings.run {
                javaScriptEnabled = true
                // Together with useWideViewPort, the page is laid out at its own viewport width
                // and zoomed out to fit the screen.
                loadWithOverviewMode = true
                useWideViewPort = true
                domStorageEnabled = true
            }
            webViewClient = WebViewClient()
            webChromeClient = WebChromeClient()
            loadUrl(getPageUrl())
        }
    }

    override fun prepareActionBar(actionbar: ActionBar) {
        super.prepareActionBar(actionbar)
        // Runs after the base setup, so this icon replaces whatever indicator it set.
        actionbar.setHomeAsUpIndicator(R.drawable.cue_menu_dark)
    }

    companion object WebViewFactory {

        @JvmStatic
        fun newInstance(url: String, title: String) : WebViewFragment {
            val fragment = WebViewFragment()
            // Both values are required, so every fragment made here has a URL and a title.
            fragment.arguments = Bundle(ARG_COUNT).also {
                it.putString(ARG_URL, url)
                it.putString(ARG_TITLE, title)
            }
            return fragment
        }

        private const val ARG_COUNT = 2
        private const val ARG_URL = "arg:url"
        private const val ARG_TITLE = "arg:title"
    }
}
