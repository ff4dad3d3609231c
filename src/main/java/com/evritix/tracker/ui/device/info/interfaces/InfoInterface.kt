/*
 * Callbacks for title text, menu visibility, back and close actions.
 */
package com.evritix.tracker.ui.device.info.interfaces

interface InfoInterface {
    fun onTitleChange(title: String)
    fun onMenuShow(status: Boolean)
    fun onBack()
    fun onClose()

}
