/*
 * Click listener that cancels the dialog whichever button is pressed, shared as one object.
 */
package com.evritix.tracker.ui.tracker.login.fragments

import android.content.DialogInterface

object DialogCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
