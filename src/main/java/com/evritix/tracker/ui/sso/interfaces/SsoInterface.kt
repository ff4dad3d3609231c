package com.evritix.tracker.ui.sso.interfaces

/**
 * What SplashFragment and SsoFragment ask of the activity that hosts them.
 */
interface SsoInterface {
    fun setTitle(title: String, position: Int)
    fun launchHome()
    fun launchTutorial(position: Int)
}
