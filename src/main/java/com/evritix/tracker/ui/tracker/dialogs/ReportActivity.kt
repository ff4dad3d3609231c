/*
 * Collects a new weight and daily goal for one device, checks both, and submits them to the
 * server. Values arrive as intent extras in onCreate and pre-fill the form in initViews. A tap on
 * the done button runs setValidation and then sentIntent, and only input that passes both reaches
 * getGraphData. getGraphData sends an asynchronous Retrofit request and keeps it in graphCall,
 * which onDestroy cancels. The callbacks finish the activity only on a successful response that
 * carries data.
 */
package com.evritix.tracker.ui.tracker.dialogs

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView

import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.activity.models.GraphResponseModel
import com.evritix.tracker.util.Utils
import com.google.android.material.textfield.TextInputLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReportActivity : BaseActivity(), View.OnClickListener {

    private lateinit var doneRA: AppCompatButton
    private lateinit var weightET: AppCompatEditText
    private lateinit var goalEt: AppCompatEditText
    private var imei: String? = null
    private var type: Boolean = false
    private lateinit var btnClose: AppCompatImageView
    private lateinit var inputLayoutWeight: TextInputLayout
    private lateinit var inputLayoutGoal: TextInputLayout
    private lateinit var tabRadio: RadioGroup
    private lateinit var tabPound: RadioButton
    private lateinit var tabKilo: RadioButton
    /**
     * Unit of the weight field, either "lbs" or "kg". The radio group keeps it in step with the
     * selected unit, and it is sent with the request.
     */
    private var weightType: String = "lbs"
    private var oldWeight: String? = null
    private var graphCall: Call<GraphResponseModel>? = null

    /**
     * Starts from the "goal" extra. sentIntent overwrites it with the parsed field value before
     * validating, even when validation then fails.
     */
    private var goal: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_report)
        type = intent.getBooleanExtra("type", false)
        imei = intent.getStringExtra("imei")
        oldWeight = intent.getStringExtra("weight")
        // A missing "weightType" extra falls back to pounds.
        weightType = intent.getStringExtra("weightType") ?: "lbs"
        goal = intent.getIntExtra("goal", 0)
        initViews()
    }

    private fun initViews() {
        doneRA = findViewById(R.id.done_btn_ar)
        doneRA.setOnClickListener(this)
        weightET = findViewById(R.id.weight_et)
        goalEt = findViewById(R.id.goal_et)
        inputLayoutWeight = findViewById(R.id.input_layout_weight)
        inputLayoutGoal = findViewById(R.id.input_layout_goal)
        tabRadio = findViewById(R.id.reportGroup)
        tabKilo = findViewById(R.id.reportKilo)
        tabPound = findViewById(R.id.reportPound)
        goalEt.setText(goal.toString())

        // The incoming weight is treated as pounds, so in kilogram mode it is converted before
        // display. A null weight is converted as "0".
        if (weightType == "kg") {
            weightET.setText(Utils.convertPoundToKg(oldWeight ?: "0"))
            tabKilo.isChecked = true
        } else {
            weightET.setText(oldWeight)
            tabPound.isChecked = true
        }

        // Places the cursor after the pre-filled text.
        weightET.setSelection(weightET.text!!.toString().length)
        // Any checked id other than the pound button counts as kilograms.
        tabRadio.setOnCheckedChangeListener { group, checkedId ->
            weightType = if (checkedId == R.id.reportPound) {
                "lbs"
            } else {
                "kg"
            }
        }

        btnClose = findViewById(R.id.manageClose)
        btnClose.setOnClickListener(this)

    }


    /**
     * Checks the weight field and passes a valid weight to sentIntent, which checks the goal. An
     * empty field, a non-integer, or a value outside the unit's inclusive range shows an error on
     * the weight layout instead. Limits are 2 to 135 for kg and 5 to 300 for lbs. For example, 140
     * in kg mode shows the kg maximum error, and 140 in lbs mode is sent.
     */
    private fun setValidation() {
        hideKeyboard(this)
        inputLayoutWeight.error = null
        if (weightET.length() > 0) {
            // Input that is not a number an Int can hold is too large, so it gets the maximum error.
            val weight = weightET.text!!.toString().toIntOrNull()
            if (weight == null) {
                inputLayoutWeight.error = resources.getString(if (weightType == "kg") R.string.weight_kg_max else R.string.weight_pound_max)
                return
            }
            if (weightType == "kg") {
                // Range is checked on the entered kilograms, the request is sent in pounds
                val poundWeight = Utils.convertKgToPound(weight.toString())
                // The kg bounds are compared against the value as typed, not the converted pounds.
                if (weight < 2) {
                    inputLayoutWeight.error = resources.getString(R.string.weight_kg_min)
                } else if (weight > 135) {
                    inputLayoutWeight.error = resources.getString(R.string.weight_kg_max)
                } else {
                    sentIntent(poundWeight, weightType)
                }
            } else {
                if (weight < 5) {
                    inputLayoutWeight.error = resources.getString(R.string.weight_pound_min)
                } else if (weight > 300) {
                    inputLayoutWeight.error = resources.getString(R.string.weight_pound_max)
                } else {
                    sentIntent(weight, weightType)
                }
            }
        } else {
            inputLayoutWeight.error = resources.getString(R.string.weight_empty)
        }
    }

    /**
     * A goal is accepted only if it parses to an integer from 1 to 50000 inclusive. Text that does
     * not parse becomes 0, so "abc" and "0" both show the goal error.
     */
    private fun sentIntent(weight: Int, weightType: String) {
        inputLayoutGoal.error = null
        val goalTemp = goalEt.text.toString()
        if (goalTemp.isNotEmpty()) {
            goal = goalTemp.toIntOrNull() ?: 0
            if (1 > goal || 50000 < goal) {
                inputLayoutGoal.error = resources.getString(R.string.error_goal)
            } else {
                getGraphData(weight, goal, weightType)
            }
        } else {
            inputLayoutGoal.error = resources.getString(R.string.error_goal)
        }
    }

    override fun onClick(v: View) {

        when {
            v.id == R.id.manageClose -> {
                finish()
            }
            v.id == R.id.done_btn_ar -> {
                // Clears errors from an earlier attempt so only the current problems show.
                inputLayoutWeight.error = null
                inputLayoutGoal.error = null
                setValidation()
            }
        }

    }

    /**
     * Update goal and Weight
     */
    private fun getGraphData(weight: Int, goal: Int, weightType: String) {
        // Hiding the button while the request is in flight stops a second tap from sending a
        // duplicate. Every callback path except cancellation shows it again.
        doneRA.visibility = View.INVISIBLE
        graphCall = Utils.RestClient().getActivityReport(
                Utils.getToken(this@ReportActivity),
                imei!!,
                weight,
                goal, weightType, Utils.getCurrentDate(), "+00:00"
        )
        graphCall.let {
            if (it != null) {
                it.enqueue(object : Callback<GraphResponseModel> {
                    override fun onFailure(call: Call<GraphResponseModel?>, t: Throwable) {
                        // Cancelling the request from onDestroy reports failure here, so this
                        // returns without touching views or showing a toast.
                        if (call.isCanceled) {
                            return
                        }
                        doneRA.visibility = View.VISIBLE
                        Toast.makeText(this@ReportActivity.applicationContext, "Operation failed", Toast.LENGTH_LONG).show()
                    }

                    override fun onResponse(call: Call<GraphResponseModel?>, response: Response<GraphResponseModel?>) {
                        doneRA.visibility = View.VISIBLE
                        if (response.isSuccessful) {
                            val list = response.body()
                            // A successful HTTP status with a null body or null data is still
                            // treated as a failure.
                            if (list?.data != null) {
                                Toast.makeText(this@ReportActivity.applicationContext, "Updated Successfully", Toast.LENGTH_LONG).show()
                                finish()
                            } else {
                                Toast.makeText(this@ReportActivity.applicationContext, "Something wen't wrong", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            Toast.makeText(this@ReportActivity.applicationContext, "Operation failed", Toast.LENGTH_LONG).show()
                        }

                    }
                })
            }
        }
    }

    /**
     * Cancels a request that is still running so its callbacks do not act on a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        graphCall?.let {
            if (it.isExecuted) {
                it.cancel()
            }
        }
    }


    companion object {
        /**
         * Closes the soft keyboard for whatever view has focus. With no focused view, it uses a
         * new unattached View so the call still gets a View to read a window token from.
         */
        fun hideKeyboard(activity: Activity) {
            val imm: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            var view: View? = activity.currentFocus
            if (view == null) {
                view = View(activity)
            }
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

    }
}
