/*
 * Collects a 15-character IMEI and a 4-character key, checks both when the menu's next action is
 * chosen, and on success replaces itself in the device container with MsisdnFragment, passing the
 * IMEI, the key and a name built from the IMEI as string arguments. When it is created with any
 * arguments bundle it runs in update mode: a parcelled device model under "newDevice" can pre-fill
 * the IMEI and lock that field, and the toolbar shows a different title. The host activity must
 * implement OnManualImeiListener and be a BaseActivity, because onAttach and onResume cast it to
 * each.
 */
package com.evritix.tracker.ui.device.add.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.add.models.BluetoothDeviceModel
import com.google.android.material.textfield.TextInputLayout

class ManualImeiFragment : Fragment() {

    private lateinit var imeiET: AppCompatEditText
    private lateinit var keyET: AppCompatEditText
    private lateinit var imeiTIL: TextInputLayout
    private lateinit var keyTIL: TextInputLayout
    /**
     * Set only from the "newDevice" argument; its IMEI pre-fills the form only when it has exactly
     * 15 characters.
     */
    var deviceModel: BluetoothDeviceModel? = null
    /**
     * Copied from deviceModel in update mode, but imeiValidation always overwrites it before it is
     * passed on.
     */
    var name: String? = null
    var isUpdate = false

    /**
     * Lets the host activity drive its toolbar from this fragment.
     */
    interface OnManualImeiListener {
        fun OnToolbarTitleListener(title: String)
        fun OnToolBarNavigationVisible(state: Boolean)
    }

    private var listener: OnManualImeiListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnManualImeiListener) {
            listener = context
        } else {
            // A host without the interface cannot attach this fragment at all.
            throw ClassCastException(
                context.toString()
                        + " must implement ManualImeiFragment.OnManualImeiListener"
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_next, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater, parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_add_device_imei, parent, false)

        // Any arguments bundle switches on update mode, even one without "newDevice"; deviceModel
        // then stays null and the form stays blank.
        if (arguments != null) {
            deviceModel = arguments?.getParcelable("newDevice")
            isUpdate = true
        }

        initViews(view)

        return view
    }

    private fun initViews(view: View) {
        imeiET = view.findViewById(R.id.manualImeiET)
        imeiTIL = view.findViewById(R.id.manualImeiTIL)
        keyET = view.findViewById(R.id.manualKeyET)
        keyTIL = view.findViewById(R.id.manualKeyTIL)

        if (isUpdate) {
            // A missing model or an IMEI that is not exactly 15 characters leaves both fields
            // editable and empty, while onResume still shows the update title.
            if (deviceModel == null || deviceModel?.imei == null || deviceModel?.imei?.length != 15) {
                return
            }

            // The IMEI field is locked before it is filled, so in update mode only the key can be
            // typed.
            disableEditText(imeiET)
            name = deviceModel?.name
            imeiET.setText(deviceModel?.imei)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_next -> imeiValidation()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun disableEditText(editText: AppCompatEditText) {
        editText.isFocusable = false
        editText.isEnabled = false
        editText.isCursorVisible = false
        // Clearing the key listener stops text entry on top of disabling and unfocusing the field.
        editText.keyListener = null
        editText.setBackgroundColor(Color.TRANSPARENT)
    }

    private fun hideKeyboard() {
        // Only the focused view's window token can close the soft keyboard; when nothing has focus
        // there is nothing to hide.
        val view = activity!!.currentFocus
        if (view != null) {
            val inputMethodManager =
                activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun imeiValidation() {
        var isError = false
        hideKeyboard()
        // Old errors are cleared first, so only checks that fail on this press are shown, and both
        // fields are checked so both errors can show together.
        imeiTIL.error = null
        keyTIL.error = null

        val imeiNumber = imeiET.text.toString()
        // Only the length is checked, so any 15 characters pass.
        if (imeiNumber.length != 15) {
            isError = true
            imeiTIL.error = resources.getString(R.string.error_imei)
        }

        val key = keyET.text.toString()
        if (key.length != 4) {
            isError = true
            keyTIL.error = resources.getString(R.string.error_key)
        }

        if (!isError) {

            // Device name is built from the last four IMEI digits
            name = "PinTrac-" + imeiNumber.substring(imeiNumber.length - 4)

            val fragment: Fragment = MsisdnFragment()
            val bundle = Bundle()
            bundle.putString("imei", imeiNumber)
            bundle.putString("name", name)
            bundle.putString("key", key)
            fragment.arguments = bundle
            // Added to the back stack, so back returns to this form.
            parentFragmentManager.beginTransaction().replace(R.id.container_fl_device, fragment)
                .addToBackStack("msisdn").commit()
        }
    }

    override fun onResume() {
        super.onResume()

        (activity as BaseActivity).logFragment(ManualImeiFragment::class.java.simpleName)

        // The title follows the mode fixed in onCreateView.
        if (isUpdate) {
            listener?.OnToolbarTitleListener("Enter Access Key")
        } else {
            listener?.OnToolbarTitleListener("Enter IMEI Manually")
        }

        listener?.OnToolBarNavigationVisible(true)

    }

}
