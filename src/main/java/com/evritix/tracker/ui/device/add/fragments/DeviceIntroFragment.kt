/*
 * Runs a two-page introduction before searching for a tracker. layoutPosition picks the page, and
 * loadUI swaps the image, title and text and shows or hides the secondary layout. The Next menu
 * action moves from page 1 to page 2 in place. On page 2 it replaces this fragment in
 * container_fl_device with SearchDeviceFragment on the "search" back stack entry. The host must
 * implement OnDeviceIntroListener, which onResume uses for the toolbar title and navigation.
 */
package com.evritix.tracker.ui.device.add.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity

class DeviceIntroFragment : Fragment() {

    private var listener: OnDeviceIntroListener? = null
    private lateinit var introTitle: AppCompatTextView
    private lateinit var introText: AppCompatTextView
    private lateinit var introImage: AppCompatImageView
    private lateinit var layoutSecondary: LinearLayout
    /**
     * 2 selects the second page, and any other value shows the first. The field belongs to the
     * fragment instance, not its view, so when back returns from SearchDeviceFragment the
     * recreated view shows page 2 again.
     */
    private var layoutPosition: Int = 1

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnDeviceIntroListener) {
            listener = context
        } else {
            throw ClassCastException(context.toString() + " must implement DeviceIntroFragment.OnDeviceIntroListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment never gets onCreateOptionsMenu, so no Next action appears and
        // the flow cannot advance.
        this.setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_add_device_intro, container, false)
        initViews(view)
        return view
    }

    /**
     * All four lateinit views must be assigned before loadUI touches them, or it throws.
     */
    private fun initViews(view: View) {
        introImage = view.findViewById(R.id.intro_image)
        introTitle = view.findViewById(R.id.intro_title)
        introText = view.findViewById(R.id.intro_text)
        layoutSecondary = view.findViewById(R.id.intro_layout2)
        loadUI()
    }

    private fun loadUI(){
        if (layoutPosition == 2) {
            layoutSecondary.visibility = View.GONE
            introImage.setImageResource(R.mipmap.add_device_2)
            introTitle.setText(R.string.text_add_intro_4)
            introText.setText(R.string.text_add_intro_5)
        } else {
            layoutSecondary.visibility = View.VISIBLE
            introImage.setImageResource(R.mipmap.add_device_1)
            introTitle.setText(R.string.text_add_intro_1)
            introText.setText(R.string.text_add_intro_2)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_next, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_next) {
            // First press: layoutPosition goes from 1 to 2 and loadUI redraws the same view.
            // Second press: layoutPosition is already 2, so the search fragment is opened.
            if (layoutPosition == 1) {
                layoutPosition = 2
                loadUI()
            } else{
                // The back stack entry lets back return to this intro instead of leaving the
                // activity.
                parentFragmentManager.beginTransaction().replace(R.id.container_fl_device, SearchDeviceFragment()).addToBackStack("search").commit()

            }
        }
        // The superclass result is returned even when Next was handled here.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        (activity as BaseActivity).logFragment(DeviceIntroFragment::class.java.simpleName)
        listener?.OnToolbarTitleListener("Adding Tracker")
        // Passes true so the host turns toolbar navigation back on, since the confirmation screen
        // turns it off.
        listener?.OnToolBarNavigationVisible(true)
    }

    interface OnDeviceIntroListener {
        fun OnToolbarTitleListener(title: String)
        fun OnToolBarNavigationVisible(state: Boolean)
    }
}
