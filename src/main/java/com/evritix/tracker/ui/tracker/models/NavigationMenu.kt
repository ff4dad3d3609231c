package com.evritix.tracker.ui.tracker.models

/**
 * The entries of the drawer menu.
 */
enum class NavigationMenu {
    /**
     * Each NavigationMenuModels row names one of these as its action.
     */
    TRACKERS, PRIVACY, FAQ, TUTORIAL, LOGOUT
}
