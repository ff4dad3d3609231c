package com.evritix.tracker.ui.tracker.models

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * One drawer row: its icon, its title and what it does.
 */
data class NavigationMenuModels(@DrawableRes val image: Int, @StringRes val title: Int, val action: NavigationMenu)
