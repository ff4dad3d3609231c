/*
 * Shows the users who share a tracked device and lets the device owner remove them. onCreateView
 * parses the device JSON from the "data" argument into dataBean and compares its owner with the
 * signed-in email to set isAdmin before the list loads. getDeviceData fetches the device details
 * and fills the RecyclerView with a UserAdapter. A delete click asks for confirmation, then calls
 * removeUser, which reloads the list when the server answers with code 602. The host activity must
 * implement InfoInterface, which is used to go back after a failed load and to set the toolbar,
 * and both pending calls are kept in fields so they can be cancelled.
 */
package com.evritix.tracker.ui.device.info.fragments

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.add.models.InviteResponseModel
import com.evritix.tracker.ui.device.info.adapter.UserAdapter
import com.evritix.tracker.ui.device.info.interfaces.InfoInterface
import com.evritix.tracker.ui.device.info.models.DeviceDetailModel
import com.evritix.tracker.ui.device.info.models.RemoveModel
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.util.Utils
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ManageUserFragment : Fragment() {

    /**
     * Set in onAttach, so any host that does not implement InfoInterface fails at attach time with
     * a ClassCastException rather than later.
     */
    private var listener: InfoInterface? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var dataPB: ProgressBar
    /**
     * Passed to UserAdapter; it stays false unless the signed-in email equals the owner string
     * exactly, with case counting.
     */
    private var isAdmin: Boolean = false
    /**
     * Kept so a newer load can cancel the pending one and onDestroy can cancel whatever is still
     * running.
     */
    private var deviceCall: Call<DeviceDetailModel>? = null
    private var removeUserCall: Call<InviteResponseModel>? = null

    /**
     * Raw JSON copied from the "data" argument; dataBean is parsed from it and supplies the device
     * id and owner.
     */
    var deviceData: String? = null
    lateinit var dataBean: DeviceModel.DataBean

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InfoInterface) {
            listener = context
        } else {
            throw ClassCastException(context.toString() + " must implement ManageUserFragment.InfoInterface")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.include_recyclerview, container, false)
        val gson = Gson()
        // Needs arguments to be set, because the !! throws if the fragment was created without
        // them.
        deviceData = arguments!!.getString("data")
        dataBean = gson.fromJson(deviceData, DeviceModel.DataBean::class.java)
        val email = Utils.getEmail(activity!!)

        // Only the device owner gets admin rights
        if (email != null) {
            if (dataBean.owner != null && email == dataBean.owner){
                isAdmin = true
            }
        }

        // initViews starts a load, and onResume starts another right after, so the first request
        // is normally cancelled by the second and its callback returns early.
        initViews(view)

        return view
    }

    private fun initViews(view: View) {
        recyclerView = view.findViewById(R.id.rv_devices)
        dataPB = view.findViewById(R.id.pb_devices)
        getDeviceData()
    }

    private fun getDeviceData() {
        dataPB.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE

        // Both the token and the device id must be present; a null _id throws here before any
        // request is made.
        // A refresh replaces an earlier request, which is cancelled so only one callback runs.
        deviceCall?.cancel()
        deviceCall = Utils.RestClient().deviceDetails(Utils.getToken(activity!!), dataBean._id!!)
        deviceCall!!.enqueue(object : Callback<DeviceDetailModel> {
            override fun onFailure(call: Call<DeviceDetailModel>, t: Throwable) {
                // Cancelled calls, from a newer load or from onDestroy, end here quietly so the
                // user is not sent back.
                if (call.isCanceled) return
                Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                listener!!.onBack()
            }

            override fun onResponse(
                call: Call<DeviceDetailModel>,
                response: Response<DeviceDetailModel>
            ) {
                // An HTTP error status shows a toast and leaves through onBack without reading the
                // body.
                if (!response.isSuccessful) {
                    Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                    listener!!.onBack()
                    return
                }
                val powerResponse = response.body()
                if (powerResponse != null) {
                    // Only a body whose success is true builds the list; a false success or a null
                    // body falls through to the onBack at the end, with no toast.
                    if (powerResponse.success!!) {
                        dataPB.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        recyclerView.layoutManager =
                            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                        val userAdapter = UserAdapter(
                            isAdmin, powerResponse.data!!.users, object :
                                UserAdapter.OnUserAdapterListener {
                                override fun onDeleteClick(position: Int) {
                                    // Reads the list captured when this response arrived, the same
                                    // one the adapter was built from; the size check skips a
                                    // position past its end, e.g. position 3 in a list of 3.
                                    val users = powerResponse.data!!.users!!
                                    if (users.size > position){
                                        val user = users[position]
                                        // An entry without a userId gets a toast instead of a
                                        // confirmation dialog, because the email and id are needed
                                        // to remove it.
                                        if (user.userId != null){
                                            val alert = AlertDialog.Builder(
                                                activity
                                            )
                                            alert.setTitle(resources.getString(R.string.action_manage_users))
                                            alert.setMessage("Are you sure want to remove " + user.userId!!.email + "?")
                                            alert.setPositiveButton("Yes") { _, _ ->
                                                removeUser(dataBean._id, user.userId!!.email, user.userId!!._id)
                                            }
                                            alert.setNegativeButton("No") { dialog, _ ->
                                                dialog.dismiss()
                                            }
                                            alert.show()
                                        } else Toast.makeText(activity, "Unknown Error Occurred", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            })
                        recyclerView.adapter = userAdapter
                        return
                    }
                }
                // Reached only for a null body or a false success; it uses a safe call, unlike the
                // failure paths above.
                listener?.onBack()
            }
        })
    }

    /**
     * The argument order differs from the RemoveModel constructor, which takes the user id first,
     * then the device id, then the email.
     */
    private fun removeUser(deviceId: String?, email: String?, userID: String?){
        dataPB.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE

        val removeModel = RemoveModel(userID, deviceId, email)
        // An earlier removal is not cancelled here; the field only keeps the newest call for
        // onDestroy.
        removeUserCall = Utils.RestClient().removeUser(Utils.getToken(activity!!), removeModel)
        removeUserCall?.enqueue(object : Callback<InviteResponseModel> {
            override fun onFailure(call: Call<InviteResponseModel>, t: Throwable) {
                if (call.isCanceled) return
                dataPB.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(
                call: Call<InviteResponseModel>,
                response: Response<InviteResponseModel>
            ) {
                // The list is restored on every response before the status is checked, so the
                // spinner never stays up after an answer.
                dataPB.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                if (!response.isSuccessful) {
                    Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                    return
                }
                val addResponse = response.body()
                if (addResponse != null) {
                    Toast.makeText(activity, addResponse.message, Toast.LENGTH_SHORT).show()
                    // Only a body code of 602 reloads the list through getDeviceData; any other
                    // code just shows the server message over the current list.
                    if (addResponse.code == 602){
                        getDeviceData()
                    }
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        if (deviceCall != null) {
            // isExecuted is true once a call has been enqueued, so only calls that were started
            // get cancelled.
            if (deviceCall!!.isExecuted)
                deviceCall?.cancel()
        }
        if (removeUserCall != null){
            if (removeUserCall!!.isExecuted)
            removeUserCall?.cancel()
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as BaseActivity).logFragment(ManageUserFragment::class.java.simpleName)
        listener!!.onMenuShow(false)
        listener!!.onTitleChange(getString(R.string.action_manage_users))
        // Reloads every time the fragment returns to the foreground, so removals made elsewhere
        // show up.
        getDeviceData()
    }
}
