/*
 * Edits a device's name, daily goal and weight in two steps: it reads the device from the "data"
 * JSON argument, then fills the form from it. Weight is shown in kilograms or pounds according to
 * the radio group. The stored weight is in pounds and is converted to kilograms for display. The
 * "next" menu item calls weightValidation, which calls nameValidation only when the weight is in
 * range. Only when every field passes does the form replace itself with EditDeviceImageFragment
 * and pass the raw JSON plus the edited values on in a Bundle.
 */
package com.evritix.tracker.ui.device.edit.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment

import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.info.interfaces.InfoInterface
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.util.Utils
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson

class EditDeviceFragment : Fragment() {

    /**
     * Set in onAttach, where a host activity that does not implement InfoInterface throws instead,
     * so after attach it is never null.
     */
    var listener: InfoInterface? = null
    lateinit var nameTil: TextInputLayout
    lateinit var nameEt: AppCompatEditText
    lateinit var weightET: AppCompatEditText
    lateinit var goalEt: AppCompatEditText
    lateinit var inputLayoutWeight: TextInputLayout
    lateinit var inputLayoutGoal: TextInputLayout
    private lateinit var tabRadio: RadioGroup
    private lateinit var tabPound: RadioButton
    private lateinit var tabKilo: RadioButton
    /**
     * The raw JSON is kept as well as the parsed bean, so it can be forwarded unchanged to the
     * image step.
     */
    private var deviceData: String? = null
    /**
     * Set only by nameValidation; onViewCreated uses a local val of the same name to fill the
     * field.
     */
    private var goal: Int = 0
    /**
     * Tracks the radio group's current unit and decides both the weight range checked and whether
     * a conversion happens before passing the weight on.
     */
    private var weightType: String = "lbs"
    private var dataBean: DeviceModel.DataBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_next, menu)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InfoInterface) {
            listener = context
        } else {
            throw ClassCastException(context.toString() + " must implement DeviceInfoFragment.InfoInterface")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_edit_info, container, false)
        val gson = Gson()
        // Throws if the fragment was created without arguments; a missing "data" key gives a null
        // string.
        deviceData = arguments!!.getString("data")
        dataBean = gson.fromJson(deviceData, DeviceModel.DataBean::class.java)
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_next) {
            weightValidation()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        (activity as BaseActivity).logFragment(EditDeviceFragment::class.java.simpleName)
        if (listener != null) {
            listener?.onTitleChange(getString(R.string.title_customisation))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        nameTil = view.findViewById(R.id.editNameTIL)
        nameEt = view.findViewById(R.id.editNameET)
        weightET = view.findViewById(R.id.weight_et)
        goalEt = view.findViewById(R.id.goal_et)
        inputLayoutWeight = view.findViewById(R.id.input_layout_weight)
        inputLayoutGoal = view.findViewById(R.id.input_layout_goal)
        tabRadio = view.findViewById(R.id.reportGroup)
        tabKilo = view.findViewById(R.id.reportKilo)
        tabPound = view.findViewById(R.id.reportPound)
        // dataBean is dereferenced with !! here, so a null parse result fails at this point.
        if (dataBean!!.name != null) {
            nameEt.setText(dataBean!!.name)
            nameEt.setSelection(nameEt.text!!.toString().length)
        }
        val goal = dataBean?.goal ?: 0
        goalEt.setText(goal.toString())

        weightType = dataBean?.weightType ?: "lbs"
        val weight = dataBean?.weight ?: 0
        // Weight is stored in pounds, so the kilogram display converts it; any other or missing
        // type shows the pound value as stored.
        if (weightType == "kg") {
            weightET.setText(Utils.convertPoundToKg(weight.toString()))
            tabKilo.isChecked = true
        } else {
            weightET.setText(weight.toString())
            tabPound.isChecked = true
        }
        // Puts the cursor after the pre-filled text.
        weightET.setSelection(weightET.text!!.toString().length)

        //Change tab radio group
        tabRadio.setOnCheckedChangeListener { group, checkedId ->
            weightType = if (checkedId == R.id.reportPound) {
                "lbs"
            } else "kg"
        }
    }

    /**
     * Weight validation
     */
    fun weightValidation() {
        hideKeyboard()
        inputLayoutWeight.error = null
        // Empty input shows the empty-weight error and goes no further.
        if (weightET.length() > 0) {
            // Text that is not a whole number in Int range is too large, so it gets the maximum
            // error.
            val weight = weightET.text!!.toString().toIntOrNull()
            // Text that is not a whole number in Int range gets the maximum error for the current
            // unit.
            if (weight == null) {
                inputLayoutWeight.error = resources.getString(if (weightType == "kg") R.string.weight_kg_max else R.string.weight_pound_max)
                return
            }
            if (weightType == "kg") {
                // Only in kilogram mode is the value converted to pounds before it is passed on;
                // the range check still uses the kilogram number, accepting 2 to 135 kg.
                val poundWeight = Utils.convertKgToPound(weight.toString())
                if (weight < 2) {
                    inputLayoutWeight.error = resources.getString(R.string.weight_kg_min)
                } else if (weight > 135) {
                    inputLayoutWeight.error = resources.getString(R.string.weight_kg_max)
                } else {
                    nameValidation(poundWeight.toString(), weightType)
                }
            } else {
                // Pounds are accepted from 5 to 300; for example, 4 shows the minimum error and
                // 301 shows the maximum error.
                if (weight < 5) {
                    inputLayoutWeight.error = resources.getString(R.string.weight_pound_min)
                } else if (weight > 300) {
                    inputLayoutWeight.error = resources.getString(R.string.weight_pound_max)
                } else {
                    nameValidation(weight.toString(), weightType)
                }
            }
        } else {
            inputLayoutWeight.error = resources.getString(R.string.weight_empty)
        }
    }

    /**
     * Validation of name and goal (1 to 50000), then opens the image selection
     */
    fun nameValidation(weight: String, type: String) {
        hideKeyboard()
        nameTil.error = null
        inputLayoutGoal.error = null
        val name = nameEt.text!!.toString()
        // The name check does not stop the goal check, so a bad name and a bad goal can show
        // errors at the same time.
        var isEverythingGood = Utils.isValidName(name)
        if (!isEverythingGood) {
            nameTil.error = resources.getString(R.string.error_name)
        }
        val goal = goalEt.text.toString()
        if (goal.isNotEmpty()) {
            // Digits beyond Int range read as 0, so the 1..50000 check shows the goal error.
            this.goal = goal.toIntOrNull() ?: 0
            // Goal "0" or "60000" fails here; "250" passes and is stored in the goal field.
            if (this.goal in 1..50000) {
                isEverythingGood = isEverythingGood && true
            } else {
                isEverythingGood = false
                inputLayoutGoal.error = resources.getString(R.string.error_goal)
            }
        } else {
            isEverythingGood = false
            inputLayoutGoal.error = resources.getString(R.string.error_goal)
        }

        // Any failed check leaves the user on this form with the field errors showing.
        if (isEverythingGood) {
            val fragment = EditDeviceImageFragment()
            val bundle = Bundle()
            bundle.putString("data", deviceData)
            bundle.putString("name", name)
            bundle.putString("goal", this.goal.toString())
            // The weight arrives already in pounds, so the image step gets pounds whatever the
            // selected unit.
            bundle.putString("weight", weight)
            bundle.putString("weightType", type)
            bundle.putString("gender", null)
            fragment.arguments = bundle
            val transaction = parentFragmentManager.beginTransaction()
            // Added to the back stack, so Back returns to this form with its entered values.
            transaction.replace(R.id.container_fl_device, fragment).addToBackStack("editImage").commit()

        }
    }

    private fun hideKeyboard() {
        //Find the currently focused view, so we can grab the correct window token from it.
        val view = activity!!.currentFocus
        // With no focused view there is no window token to use, so the keyboard is left as it is.
        if (view != null) {
            val inputMethodManager = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
