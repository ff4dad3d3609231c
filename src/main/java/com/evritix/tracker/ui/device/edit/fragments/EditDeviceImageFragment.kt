/*
 * Lets the user pick a picture for a tracked device and then submits it, together with the
 * device's other profile fields, to the server. The choices are server-provided category icons,
 * the device's current custom icon, or a new image returned by the capture screen. onCreateView
 * reads the device JSON and profile strings from the arguments. onViewCreated binds the views and
 * starts the category fetch, and every callback of that fetch except a cancelled one ends in
 * loadList, which builds the three-column grid. The chosen entry lives in selectedItem, which
 * adapter clicks and capture results both update; the Next menu action reads it through
 * imageValidation, and updateDevice sends the multipart request. Both network calls share one
 * progress dialog, and onDestroy cancels whichever call is still pending.
 */
package com.evritix.tracker.ui.device.edit.fragments

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.ui.device.add.models.InviteResponseModel
import com.evritix.tracker.ui.device.edit.CaptureActivity
import com.evritix.tracker.ui.device.edit.adapters.EditRadioAdapter
import com.evritix.tracker.ui.device.edit.models.DeviceImageModel
import com.evritix.tracker.ui.device.edit.models.EditCategoriesResponseModel
import com.evritix.tracker.ui.device.info.interfaces.InfoInterface
import com.evritix.tracker.ui.tracker.activity.TrackerActivity
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.util.Utils
import com.google.gson.Gson

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditDeviceImageFragment : Fragment(), View.OnClickListener {

    private lateinit var imageCamera: LinearLayout
    private lateinit var imageGallery: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private var progressDialog: ProgressDialog? = null
    private var listener: InfoInterface? = null
    private var deviceAdapter: EditRadioAdapter? = null
    /**
     * Index into imageList of the chosen entry. It is given to each new adapter, changed by
     * editListener and capture results, and bounds-checked in imageValidation.
     */
    private var selectedItem: Int = 0
    /**
     * Raw device JSON from the arguments, parsed into dataBean; later code reaches dataBean and
     * its category through !!, so both must be present.
     */
    private var deviceData: String? = null
    private var goal: String? = null
    private var weight: String? = null
    private var weightType: String? = null
    private var name: String? = null
    /**
     * When the "gender" argument is absent this holds the text "null", not a null reference, so
     * updateDevice's null check passes and that text is sent.
     */
    private var gender: String? = null
    private var dataBean: DeviceModel.DataBean? = null
    /**
     * Both calls are kept so onDestroy can cancel them if they are still in flight.
     */
    private var deviceCall: Call<InviteResponseModel>? = null
    private var categoryCall: Call<EditCategoriesResponseModel>? = null

    /**
     * Entries are DeviceImageModel(image, isCustom, newImage): server icons are (false, false),
     * the device's existing custom icon is (true, false), and a captured image is (true, true).
     */
    private var imageList: MutableList<DeviceImageModel> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_edit_image, container, false)
        val gson = Gson()

        // arguments must be set before this view is created; each !! throws if they are missing.
        deviceData = arguments!!.getString("data")
        gender = if (arguments!!.getString("gender") != null) {
            arguments!!.getString("gender")
        } else {
            "null"
        }
        name = arguments!!.getString("name")
        goal = arguments!!.getString("goal")
        weight = arguments!!.getString("weight")
        weightType = arguments!!.getString("weightType")
        dataBean = gson.fromJson(deviceData, DeviceModel.DataBean::class.java)
        return view
    }

    /**
     * Shows the dialog before enqueueing; hideProgressDialog in the callbacks depends on it having
     * been created.
     */
    private fun getCategories() {
        showProgressDialog("Fetching data...")
        categoryCall = Utils.RestClient().getImageCategories(Utils.getToken(activity!!))
        categoryCall!!.enqueue(object : Callback<EditCategoriesResponseModel> {
            override fun onFailure(call: Call<EditCategoriesResponseModel>, t: Throwable) {
                // A cancelled call comes from onDestroy, which already dismissed the dialog;
                // returning here also keeps loadList from touching a view that no longer exists.
                if (call.isCanceled) {
                    return
                }
                hideProgressDialog()
                showToast("Data fetch failed.", Toast.LENGTH_SHORT)
                // The grid is still built on failure, holding at most the device's own custom
                // icon.
                loadList()
            }

            override fun onResponse(call: Call<EditCategoriesResponseModel>, response: Response<EditCategoriesResponseModel>) {
                hideProgressDialog()
                if (!response.isSuccessful) {
                    showToast("Data fetch failed.", Toast.LENGTH_SHORT)
                    loadList()
                    return
                }

                val responseModel = response.body()
                if (responseModel != null) {
                    // Code 602 is treated as success here, as it is in updateDevice.
                    if (responseModel.code == 602) {
                        val images = responseModel.data
                        if (images != null && images.isNotEmpty()) {
                            // Names are appended in server order, so each grid position equals its
                            // list index and matches selectedItem.
                            for (i in images.indices) {
                                imageList.add(DeviceImageModel(images[i], false, false))
                            }
                        }
                    } else {
                        showToast(responseModel.message, Toast.LENGTH_SHORT)
                    }
                } else {
                    showToast("Something wen't wrong", Toast.LENGTH_SHORT)
                }
                loadList()
            }
        })
    }

    /**
     * Appends the current icon as a custom entry only when the category's custom flag is true, and
     * preselects it. Example: with 5 server icons it lands at index 5 and selectedItem becomes 5.
     * Otherwise selectedItem keeps its value, 0 on a first load, which preselects the first server
     * icon.
     */
    private fun loadList() {
        if (dataBean?.category?.custom != null && dataBean?.category?.custom!!) {
            imageList.add(DeviceImageModel(dataBean?.category?.icon, true, false))
            selectedItem = if (imageList.size > 0) {
                imageList.size - 1
            } else {
                0
            }
        }

        recyclerView.layoutManager = GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false)
        setImageAdapter()
    }

    /**
     * A new adapter is built each time rather than notified, because the adapter takes the
     * selected index only when it is constructed.
     */
    private fun setImageAdapter() {
        deviceAdapter = EditRadioAdapter(imageList, selectedItem, editListener)
        recyclerView.adapter = deviceAdapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 2004 is the request code onClick uses for both the camera and the gallery.
        if (requestCode == 2004) {
            if (resultCode == Activity.RESULT_OK) {
                // The extra is later treated as a file path, since updateDevice opens it as a File
                // when newImage is true.
                val image = data?.getStringExtra("image")
                if (image != null) {
                    imageList.add(DeviceImageModel(image, true, true))
                    // Earlier captures stay in the list; the newest one is appended and selected.
                    // Example: with 6 entries it becomes index 6 and selectedItem 6.
                    selectedItem = if (imageList.size > 0) {
                        imageList.size - 1
                    } else {
                        0
                    }
                    setImageAdapter()
                } else {
                    showToast("Something wen't wrong", Toast.LENGTH_SHORT)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_next, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_next -> {
                // Validation leads to the upload; the method still returns the superclass result
                // afterwards.
                imageValidation()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageCamera = view.findViewById(R.id.editImageCamera)
        imageGallery = view.findViewById(R.id.editImageGallery)
        imageCamera.setOnClickListener(this)
        imageGallery.setOnClickListener(this)
        recyclerView = view.findViewById(R.id.editRecycler)

        // Fetching starts only after recyclerView has been assigned, because loadList in the
        // callbacks needs it. A recreated view fetches the list anew.
        imageList.clear()
        getCategories()
    }

    /**
     * An empty list shows an error toast, while a selectedItem outside the list does nothing at
     * all.
     */
    private fun imageValidation() {
        if (imageList.size > 0) {
            if (selectedItem < imageList.size) {
                val contentCover = imageList[selectedItem].image
                val custom = imageList[selectedItem].isCustom
                val newImage = imageList[selectedItem].newImage
                updateDevice(contentCover, custom, newImage)
            }
        } else {
            showToast(resources.getString(R.string.error_image), Toast.LENGTH_SHORT)
        }

    }

    /**
     * Skipped while detached, so callbacks that arrive after the fragment leaves its activity do
     * not try to build a toast without a context.
     */
    private fun showToast(msg: String?, type: Int) {
        if (activity != null) {
            Toast.makeText(activity, msg, type).show()
        }
    }

    /**
     * Builds every form part before showing the dialog, so a missing id, name, weight, goal or
     * weightType throws at its !! before any request is made.
     */
    private fun updateDevice(contentCover: String?, custom: Boolean?, newImage: Boolean) {
        val id = dataBean!!._id
        var categoryIcon: RequestBody? = null

        var body: RequestBody? = null
        var requestFile: MultipartBody.Part? = null
        var categoryId: RequestBody? = null

        val nameBody: RequestBody

        // A newly picked image is uploaded as a file part; otherwise the chosen icon is sent by name
        if (newImage) {
            val uri = Uri.fromFile(File(contentCover!!))
            if (uri.path != null) {
                val file = File(Uri.fromFile(File(contentCover)).path!!)
                val imageBody = RequestBody.create(MediaType.parse("image/*"), file)
                requestFile = MultipartBody.Part.createFormData("contentCover", file.name, imageBody)
                categoryId = RequestBody.create(MediaType.parse("multipart/form-data"), true.toString())
                categoryIcon = if (dataBean!!.category!!.icon != null) {
                    RequestBody.create(MediaType.parse("multipart/form-data"), dataBean!!.category!!.icon!!)
                } else {
                    null
                }
            } else {
                // This branch sends the custom flag as text, which is "null" when custom is null.
                categoryId = RequestBody.create(MediaType.parse("multipart/form-data"), custom.toString())
                categoryIcon = if (dataBean!!.category!!.icon != null) {
                    RequestBody.create(MediaType.parse("multipart/form-data"), dataBean!!.category!!.icon!!)
                } else {
                    null
                }
            }
            nameBody = RequestBody.create(MediaType.parse("multipart/form-data"), name!!)
        } else {
            // An existing entry sends its icon name as categoryIcon and its custom flag as
            // categoryId, for example "false" for a server icon.
            categoryId = RequestBody.create(MediaType.parse("multipart/form-data"), custom.toString())
            categoryIcon = RequestBody.create(MediaType.parse("multipart/form-data"), contentCover!!)
            nameBody = RequestBody.create(MediaType.parse("multipart/form-data"), name!!)
        }
        // gender is normally the text "null" rather than null (see onCreateView), so this part is
        // built whenever onCreateView has run.
        if (gender != null) {
            body = RequestBody.create(MediaType.parse("multipart/form-data"), gender!!)
        }

        val deviceId = RequestBody.create(MediaType.parse("multipart/form-data"), id!!)
        val devicePrimaryWeight = RequestBody.create(MediaType.parse("multipart/form-data"), weight!!)
        val devicePrimaryGoal = RequestBody.create(MediaType.parse("multipart/form-data"), goal!!)
        val devicePrimaryWeightType = RequestBody.create(MediaType.parse("multipart/form-data"), weightType!!)

        showProgressDialog("Updating Tracker..")
        // requestFile stays null unless a captured file was attached in the newImage branch.
        deviceCall = Utils.RestClient().updateDevice(
                Utils.getToken(activity!!),
                nameBody, deviceId, null,
                null, null, null,
                categoryId, null, categoryIcon, body, devicePrimaryWeight,
                devicePrimaryWeightType, devicePrimaryGoal, requestFile
        )
        if (deviceCall != null) {
            deviceCall!!.enqueue(object : Callback<InviteResponseModel> {
                override fun onFailure(call: Call<InviteResponseModel>, t: Throwable) {
                    if (call.isCanceled) {
                        return
                    }
                    Toast.makeText(context, "Operation Failed.", Toast.LENGTH_SHORT).show()
                    hideProgressDialog()
                }

                override fun onResponse(call: Call<InviteResponseModel>, response: Response<InviteResponseModel>) {
                    hideProgressDialog()
                    if (!response.isSuccessful) {
                        Toast.makeText(context, "Data fetch failed.", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // The "isUpdate" preference is written on any HTTP success, before the 602
                    // check, so it is set even when the server reports an error code.
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit().putBoolean("isUpdate", true).apply()
                    val responseModel = response.body()
                    if (responseModel != null) {
                        if (responseModel.code == 602) {
                            // On success, TrackerActivity restarts for the default device in a
                            // cleared new task, which removes the edit screens from the back
                            // stack.
                            val intent = Intent(activity, TrackerActivity::class.java)
                            intent.putExtra("deviceId", Utils.getDefaultDeviceId(activity!!))
                            intent.putExtra("deviceImei", Utils.getDefaultDeviceImei(activity!!))
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(intent)
                        } else {
                            showToast(responseModel.message, Toast.LENGTH_SHORT)
                        }
                    }
                }
            })
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement InfoInterface; onResume uses it to set the title.
        if (context is InfoInterface) {
            listener = context
        } else {
            throw ClassCastException(
                    context.toString()
                            + " must implement DeviceInfoFragment.InfoInterface"
            )
        }
    }

    /**
     * Each call creates a new dialog and replaces the reference, so hideProgressDialog dismisses
     * only the most recent one.
     */
    fun showProgressDialog(progressMessage: String) {
        progressDialog = ProgressDialog(activity)
        progressDialog!!.setCancelable(false)
        progressDialog!!.setMessage(progressMessage)
        progressDialog!!.show()
    }

    /**
     * Throws if no dialog has been shown yet, so each caller pairs it with an earlier
     * showProgressDialog.
     */
    fun hideProgressDialog() {
        progressDialog!!.dismiss()
    }

    override fun onResume() {
        super.onResume()
        (activity as BaseActivity).logFragment(EditDeviceImageFragment::class.java.simpleName)
        if (listener != null) {
            listener!!.onTitleChange(getString(R.string.title_customisation))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only calls that were enqueued (executed) are cancelled; their onFailure then returns
        // early.
        if (deviceCall != null) {
            if (deviceCall!!.isExecuted)
                deviceCall!!.cancel()
        }
        if (categoryCall != null) {
            if (categoryCall!!.isExecuted)
                categoryCall!!.cancel()
        }
        // The cancelled callbacks leave the dialog up, so it is dismissed here.
        progressDialog?.dismiss()
    }

    /**
     * Both buttons open CaptureActivity with the current category icon and only the "type" extra
     * differs; the result comes back through onActivityResult under 2004.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.editImageCamera -> {
                val intent = Intent(activity, CaptureActivity::class.java)
                intent.putExtra("image", dataBean!!.category!!.icon)
                intent.putExtra("type", "camera")
                startActivityForResult(intent, 2004)
            }
            R.id.editImageGallery -> {
                val intent = Intent(activity, CaptureActivity::class.java)
                intent.putExtra("image", dataBean!!.category!!.icon)
                intent.putExtra("type", "gallery")
                startActivityForResult(intent, 2004)
            }
        }
    }

    /**
     * Initialised with the fragment, so it exists before setImageAdapter passes it on. A click
     * stores the position and rebinds the whole grid so the previously checked radio clears.
     */
    private val editListener = object : EditRadioAdapter.OnEditImageSelector {
        override fun onImageClick(position: Int) {
            selectedItem = position
            deviceAdapter?.notifyDataSetChanged()
        }
    }

}
