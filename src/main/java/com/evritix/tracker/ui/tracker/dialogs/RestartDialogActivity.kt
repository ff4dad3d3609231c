/*
 * Shows the device-restart dialog layout. Both the close icon and the main button only finish the
 * activity, so no other action or result is produced.
 */
package com.evritix.tracker.ui.tracker.dialogs

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView

import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity

class RestartDialogActivity : BaseActivity(), View.OnClickListener {

    private lateinit var btnClose: AppCompatImageView
    private lateinit var btnSetup: AppCompatButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_restart_device)
        initViews()
    }

    private fun initViews() {
        btnClose = findViewById(R.id.restartDialogClose)
        btnSetup = findViewById(R.id.restartDialogBtn)

        btnClose.setOnClickListener(this)
        btnSetup.setOnClickListener(this)
    }

    /**
     * The two branches do the same thing; either button simply closes the screen.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.restartDialogClose -> {
                finish()
            }
            R.id.restartDialogBtn -> {
                finish()
            }
        }
    }
}
