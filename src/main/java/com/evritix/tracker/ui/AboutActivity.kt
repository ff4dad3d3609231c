/*
 * Shows the about screen. onCreate inflates the layout, then setUpToolbar makes the toolbar the
 * action bar with an empty title and an up arrow that acts as back, and fills the version text.
 */
package com.evritix.tracker.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.evritix.tracker.R

class AboutActivity : BaseActivity() {

    lateinit var toolbar: Toolbar
    lateinit var contentTv: TextView
    lateinit var versionTv: TextView

    @SuppressLint("SetTextI18n")
    private fun setUpToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The !! would throw if no action bar existed, but setSupportActionBar just above sets
        // one.
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setTitle("")

        toolbar.setNavigationOnClickListener { onBackPressed() }
        contentTv = findViewById(R.id.content_tv_abt)
        versionTv = findViewById(R.id.version_about)
        // Joins the version resource, a fixed version string, a blank line and the powered_by
        // resource.
        versionTv.setText(resources.getString(R.string.version)+" 1.3.9.77, 2018\n\n"+resources.getString(R.string.powered_by))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // Must run after setContentView, or every findViewById above returns null and the
        // assignments fail.
        setUpToolbar()
    }
}
