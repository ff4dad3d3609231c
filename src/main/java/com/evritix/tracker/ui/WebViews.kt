package com.evritix.tracker.ui

import com.evritix.tracker.others.Constants

/**
 * The web pages the app opens in WebViewActivity, each standing for its URL in Constants.
 */
enum class WebViews(val url: String) {
    /**
     * Each constant's name, with underscores as spaces, is the page title.
     */
    PRIVACY(Constants.PRIVACY),
    TERMS(Constants.TERMS),
    FAQ(Constants.FAQ),
    CHANGE_PASSWORD(Constants.CHANGE_PASSWORD)
}
