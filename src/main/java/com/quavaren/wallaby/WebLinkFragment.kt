package com.quavaren.wallaby

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/** Shows a web link in the app, on the feature's background colour. */
class WebLinkFragment : Fragment() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(inflater.context).apply {
            // Set before loading, so the feature's colour shows while the page loads.
            setBackgroundColor(requireArguments().getInt(ARG_BACKGROUND))
            settings.javaScriptEnabled = true
            // A plain WebViewClient keeps link taps inside this WebView instead of opening a
            // browser.
            webViewClient = WebViewClient()
            // With no link, the view stays blank.
            requireArguments().getString(ARG_LINK)?.let { loadUrl(it) }
        }

    companion object {
        private const val ARG_BACKGROUND = "com.quavaren.wallaby.BACKGROUND"
        private const val ARG_LINK = "com.quavaren.wallaby.LINK"

        /** The callers pass a feature's background, then its foreground colour, then the link. */
        @JvmStatic
        fun createArguments(background: Int, @Suppress("UNUSED_PARAMETER") foreground: Int, link: String?) =
            Bundle(2).apply {
                putInt(ARG_BACKGROUND, background)
                putString(ARG_LINK, link)
            }
    }
}
