/*
 * Declares a menu-click callback whose default body does nothing.
 */
package com.evritix.tracker.ui.tracker.interfaces

import com.evritix.tracker.ui.tracker.models.NavigationMenu

interface NavigationMenuInterface{
    fun menuClick(menuType: NavigationMenu){}
}
