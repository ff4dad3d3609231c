/*
 * Shows a power-saving start time and end time and lets the user change each one with a 12-hour
 * TimePickerDialog opened by tapping it. The picked time is formatted through Utils.formatTime
 * before it is written back. onCreateView parses the device JSON from the "data" argument into
 * dataBean, and the times start from fixed defaults rather than device values. The host activity
 * must implement InfoInterface, which is used on resume to hide the menu and set the title.
 */
package com.evritix.tracker.ui.device.info.fragments

import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.info.interfaces.InfoInterface
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.util.Utils
import com.google.gson.Gson

import java.util.Calendar

class PowerSavingModeFragment : Fragment(), View.OnClickListener {

    private var listener: InfoInterface? = null
    private lateinit var stimeEt: AppCompatTextView
    private lateinit var etimeEt: AppCompatTextView
    private lateinit var submitBtn: AppCompatButton
    /**
     * Raw JSON copied from the "data" argument, which onCreateView parses into dataBean.
     */
    var deviceData: String? = null
    lateinit var dataBean: DeviceModel.DataBean

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InfoInterface) {
            listener = context
        } else {
            throw ClassCastException(context.toString() + " must implement PowerSavingModeFragment.InfoInterface")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_power_saving, container, false)

        val gson = Gson()
        deviceData = arguments!!.getString("data")
        dataBean = gson.fromJson(deviceData, DeviceModel.DataBean::class.java)

        initViews(view)

        return view
    }

    private fun initViews(view: View) {
        stimeEt = view.findViewById(R.id.powerStart)
        etimeEt = view.findViewById(R.id.powerEnd)
        submitBtn = view.findViewById(R.id.power_submit)

        submitBtn.visibility = View.GONE
        stimeEt.setOnClickListener(this)
        etimeEt.setOnClickListener(this)
        // Fixed defaults; neither value is read from dataBean.
        stimeEt.text = "11:00 PM"
        etimeEt.text = "05:00 AM"
    }

    private fun setCurrentTime(textView: AppCompatTextView) {
        val cal = Calendar.getInstance()
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val min = cal.get(Calendar.MINUTE)
        // Builds hour:minute with no zero padding, e.g. 9:05 becomes "9:5", and leaves all display
        // formatting to Utils.formatTime.
        val time = "$hour:$min"
        textView.text = Utils.formatTime(time)
    }

    /**
     * The start and end times open their time pickers.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.powerStart -> setTime(stimeEt, "Start time")
            R.id.powerEnd -> setTime(etimeEt, "End time")
            // The submit button is hidden in initViews, so this branch only runs if its visibility
            // is changed elsewhere.
            R.id.power_submit -> listener?.onClose()
        }
    }

    private fun setTime(textView: AppCompatTextView, title: String) {
        // The picker opens at the current clock time, not at the time shown in the text view.
        val cal = Calendar.getInstance()
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val min = cal.get(Calendar.MINUTE)

        // With is24HourView false the picker is 12-hour, but the listener still gets 0 to 23, e.g.
        // 11:07 PM arrives as "23:7" before formatting.
        val timePickerDialog = TimePickerDialog(activity, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            textView.text = Utils.formatTime("$hourOfDay:$minute")
        }, hour, min, false)
        timePickerDialog.setTitle(title)
        timePickerDialog.show()
    }

    override fun onResume() {
        super.onResume()
        (activity as BaseActivity).logFragment(PowerSavingModeFragment::class.java.simpleName)
        // Safe calls, so a missing listener skips the menu and title updates instead of throwing.
        listener?.onMenuShow(false)
        listener?.onTitleChange(getString(R.string.title_powersavingmode))
    }

}
