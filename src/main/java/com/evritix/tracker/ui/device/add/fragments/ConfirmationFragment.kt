/*
 * Shows the confirmation screen of the add-device flow. When its done button is pressed, it opens
 * EditDeviceActivity with the "data" string it received as an argument and finishes the host
 * activity. The host must implement OnConfirmListener, or onAttach throws. onResume uses that
 * listener to set the toolbar title and turn off navigation, and it casts the activity to
 * BaseActivity for fragment logging.
 */
package com.evritix.tracker.ui.device.add.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.edit.EditDeviceActivity

class ConfirmationFragment : Fragment(), View.OnClickListener {

    private var deviceData : String? = null
    private var haveData: Boolean = false
    private var listener: OnConfirmListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnConfirmListener) {
            listener = context
        } else {
            throw ClassCastException(context.toString() + " must implement ConfirmationFragment.OnConfirmListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_confirmation, container, false)
        // haveData is true whenever any arguments bundle exists, so deviceData can still be null
        // if that bundle has no "data" key.
        haveData = arguments != null
        if (haveData){
            deviceData = arguments!!.getString("data")
        }
        initViews(view)
        return view
    }

    private fun initViews(view: View) {
        val doneBtn = view.findViewById<AppCompatButton>(R.id.done_btn_cnf)
        // Only the done button gets this click listener.
        doneBtn.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.add_btn_cf-> {
                onDoneClick(false)
            }
            R.id.done_btn_cnf->{
            val intent = Intent(activity, EditDeviceActivity::class.java)
                // deviceData is forwarded under the same "data" key it was read from, and it may
                // be null.
                intent.putExtra("data", deviceData)
                startActivity(intent)
                // Finishing right after starting the edit screen means pressing back from
                // EditDeviceActivity does not land on this screen again.
                activity!!.finish()
            }
            else -> {

            }
        }
    }


    fun onDoneClick(type: Boolean) {
        // Passes the flag straight to the host activity, which decides what it means.
        listener?.OnConfirmListener(type)
    }

    override fun onResume() {
        super.onResume()
        (activity as BaseActivity).logFragment(ConfirmationFragment::class.java.simpleName)
        listener?.OnToolbarTitleListener("Confirmation")
        // Passes false so the host turns off toolbar navigation while this screen is showing.
        listener?.OnToolBarNavigationVisible(false)
    }

    interface OnConfirmListener {
        fun OnConfirmListener(type: Boolean)

        fun OnToolbarTitleListener(title: String)

        fun OnToolBarNavigationVisible(state: Boolean)
    }
}
