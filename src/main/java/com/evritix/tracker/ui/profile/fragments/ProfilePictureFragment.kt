/*
 * Lets the user replace their profile picture by taking a photo or picking one from the gallery,
 * cropping it to a square, previewing it and uploading it. A button click passes through a
 * permission check, then opens the camera or the picker. The result comes back to
 * onActivityResult, which sends it to performCrop; the crop result is written to a local file,
 * shown in the preview, and reveals the use button. updatePicture uploads that file and stores the
 * server's reply in preferences. The fields imageUri, imageUriCrop and devicePreviewPath carry
 * state between these steps, and the host activity must implement InfoInterface.
 */
package com.evritix.tracker.ui.profile.fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import java.io.File

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.evritix.tracker.R
import com.evritix.tracker.ui.device.add.models.InviteResponseModel
import com.evritix.tracker.ui.device.info.interfaces.InfoInterface
import com.evritix.tracker.util.MediaUtils
import com.evritix.tracker.util.NougatFileProvider
import com.evritix.tracker.util.PermissionUtils
import com.evritix.tracker.util.Utils

import de.hdodenhof.circleimageview.CircleImageView

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfilePictureFragment : Fragment(), View.OnClickListener {

    lateinit var userImage: CircleImageView
    lateinit var dataPB: RelativeLayout
    lateinit var chooseBtn: AppCompatButton
    lateinit var useBtn: AppCompatButton
    lateinit var takeBtn: AppCompatButton

    /**
     * Set to true once a cropped image has been previewed.
     */
    @JvmField
    var isUpdated: Boolean = false

    @JvmField
    var listener: InfoInterface? = null
    /**
     * Holds the upload in flight so that onDestroy can cancel it.
     */
    @JvmField
    var profileCall: Call<InviteResponseModel>? = null
    /**
     * The camera writes its photo to this URI, and the crop step reads it back from here.
     */
    @JvmField
    var imageUri: Uri? = null
    /**
     * The crop activity writes its output to this URI. It is reset on every crop.
     */
    @JvmField
    var imageUriCrop: Uri? = null

    /**
     * Holds the local file of the cropped image. It stays null until a crop succeeds, and
     * updatePicture refuses to upload while it is null.
     */
    @JvmField
    var devicePreviewPath: String? = null

    /**
     * onActivityResult tells results apart by these request codes and by the literal 300 used for
     * cropping, so all three must stay distinct.
     */
    companion object {
        const val MEDIA_TYPE_IMAGE = 1
        const val CAMERA_REQUEST_CAMERA = 100
        const val CAMERA_REQUEST_GALLERY = 200
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_profile_picture, parent, false)
        initViews(view)
        return view
    }

    /**
     * The camera path needs both CAMERA and WRITE_EXTERNAL_STORAGE. If either is missing, the
     * choice between a toast plus PermissionUtils.showAppInfo and a fresh request depends on the
     * stored "menifest_permission" flag.
     */
    private fun attemptCameraAccess() {
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            requestCameraAction()
        } else {
            if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("menifest_permission", false)) {
                Toast.makeText(activity, "Please give the access permission", Toast.LENGTH_SHORT).show()
                PermissionUtils.showAppInfo(activity!!)
            } else PermissionUtils.checkCameraPermission(activity!!)
        }
    }


    /**
     * The gallery path checks only WRITE_EXTERNAL_STORAGE. Otherwise it follows the same fallback
     * as attemptCameraAccess.
     */
    private fun attemptStorageAccess() {
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            requestGalleryAction()
        else {
            if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("menifest_permission", false)) {
                Toast.makeText(activity, "Please give the access permission", Toast.LENGTH_SHORT).show()
                PermissionUtils.showAppInfo(activity!!)
            } else PermissionUtils.checkStoragePermission(activity!!)
        }
    }

    private fun initViews(view: View) {
        userImage = view.findViewById(R.id.profileUserImage)
        dataPB = view.findViewById(R.id.profileProgressLayout)

        chooseBtn = view.findViewById(R.id.profileGallery)
        useBtn = view.findViewById(R.id.profileUseImage)
        takeBtn = view.findViewById(R.id.profileTakeImage)

        chooseBtn.setOnClickListener(this)
        useBtn.setOnClickListener(this)
        takeBtn.setOnClickListener(this)

        // The stored picture loads with the disk cache off, so a new picture at the same address
        // is not served stale. The placeholder covers both loading and a failed or null load.
        val profilePic = Utils.getProfilePic(activity!!)
        Glide.with(userImage.context)
                .load(profilePic)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.ic_profile_user)
                .error(R.drawable.ic_profile_user)
                .into(userImage)
    }

    /**
     * Hides the host's menu and sets its title each time this screen becomes visible.
     */
    override fun onResume() {
        super.onResume()
        listener?.onMenuShow(false)
        listener?.onTitleChange(getString(R.string.nav_profile))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host without InfoInterface fails here at attach, so listener is set for the rest of
        // the fragment's life.
        if (context is InfoInterface) listener = context
        else throw ClassCastException(context.toString() + " must implement ProfilePictureFragment.InfoInterface")
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.profileGallery -> attemptStorageAccess()
            R.id.profileTakeImage -> attemptCameraAccess()
            R.id.profileUseImage -> updatePicture()
        }
    }

    /**
     * Every activity that can handle the crop intent gets read and write access to the output URI,
     * because the crop app writes into this app's provider URI. If no activity resolves,
     * startActivityForResult throws, and the try in onActivityResult catches it and shows a toast.
     */
    private fun performCrop(picUri: Uri?) {
        val cropIntent = Intent("com.android.camera.action.CROP")
        cropIntent.setDataAndType(picUri, "image/*")
        imageUriCrop = NougatFileProvider().getOutputMediaFileUri(activity!!, MEDIA_TYPE_IMAGE)
        val resInfoList = context!!.packageManager.queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            context!!.grantUriPermission(packageName, imageUriCrop, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        cropIntent.putExtra("scaleType", "centerCrop")
        cropIntent.putExtra("crop", "true")
        cropIntent.putExtra("outputX", 500)
        cropIntent.putExtra("outputY", 500)
        // An aspect of 5:5 is 1:1, which together with the 500x500 output gives a square picture.
        cropIntent.putExtra("aspectX", 5)
        cropIntent.putExtra("aspectY", 5)
        cropIntent.putExtra("scaleUpIfNeeded", true)
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriCrop)
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())

        // 300 is the request code of the crop result
        startActivityForResult(cropIntent, 300)
    }

    private fun updatePicture() {
        val path = devicePreviewPath
        if (path == null) {
            Toast.makeText(context, "Please select image", Toast.LENGTH_SHORT).show()
            return
        }
        val picture = File(path)
        // Sends the cropped file as the multipart field "dp" with type image/jpeg.
        val part = MultipartBody.Part.createFormData("dp", picture.name, RequestBody.create(MediaType.parse("image/jpeg"), picture))
        dataPB.visibility = View.VISIBLE
        profileCall = Utils.RestClient().updateProfilePicture(Utils.getToken(activity!!), part)
        profileCall!!.enqueue(object : Callback<InviteResponseModel> {
            override fun onResponse(call: Call<InviteResponseModel>, response: Response<InviteResponseModel>) {
                dataPB.visibility = View.GONE
                val model = response.body()
                // Only a body whose code is 602 counts as success. Any other body, or a null one,
                // shows the server's message or "Operation failed".
                if (model != null && model.code == 602) {
                    // The server's address of the picture is stored under "profilePic", which
                    // initViews and the drawer header read through Utils.getProfilePic.
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("profilePic", model.data ?: path).apply()
                    listener?.onBack()
                } else Toast.makeText(context, model?.message ?: "Operation failed", Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(call: Call<InviteResponseModel>, t: Throwable) {
                // A cancelled call also arrives here, for example from onDestroy, so the early
                // return leaves the destroyed views untouched.
                if (call.isCanceled) return
                dataPB.visibility = View.GONE
                Toast.makeText(context, "Operation failed", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            if (requestCode == CAMERA_REQUEST_CAMERA && resultCode == Activity.RESULT_OK) performCrop(imageUri)
            else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
                // This falls back to the URI the crop activity returned when imageUriCrop is
                // unset. If data or dataString is missing, the !! throws and the catch below
                // handles it.
                if (imageUriCrop == null) imageUriCrop = Uri.parse(data!!.dataString!!.toString())
                val byteStream: ByteArray? = MediaUtils.readStreamToBytes(activity!!.contentResolver.openInputStream(imageUriCrop!!))
                // Each crop overwrites the same file, IMG_Device.jpeg.
                devicePreviewPath = MediaUtils.writeImage(activity, byteStream, "IMG_Device.jpeg")
                // The signature is the byte count plus "@", so for example 48213 bytes gives
                // "48213@". A new crop of a different size misses Glide's memory cache even though
                // the path stays the same.
                Glide.with(this)
                        .load(devicePreviewPath)
                        .apply(RequestOptions.centerCropTransform().diskCacheStrategy(DiskCacheStrategy.NONE).signature(ObjectKey(byteStream?.size.toString() + "@")))
                        .placeholder(R.drawable.ic_profile_user)
                        .error(R.drawable.ic_profile_user)
                        .into(userImage)
                // After a first capture, the take button reads as retake, and the use button
                // appears so the user can upload.
                takeBtn.text = resources.getString(R.string.retake)
                useBtn.visibility = View.VISIBLE
                isUpdated = true
            } else if (requestCode == CAMERA_REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
                // The picker returns the chosen image's URI in data.data, and that URI is then
                // cropped.
                val selectedImage = data!!.data
                performCrop(selectedImage)
            }
        } catch (e: Exception) {
            // A failure in result handling is logged and told to the user. The preview and buttons
            // stay as they were.
            e.printStackTrace()
            Toast.makeText(activity, R.string.error_something, Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * A fresh output URI is made for every capture. It is kept in imageUri because the camera
     * result does not carry it back.
     */
    fun requestCameraAction() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        imageUri = NougatFileProvider().getOutputMediaFileUri(activity!!, MEDIA_TYPE_IMAGE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.imageUri)
        startActivityForResult(cameraIntent, CAMERA_REQUEST_CAMERA)
    }

    fun requestGalleryAction() {
        val photoPickerIntent = Intent(Intent.ACTION_GET_CONTENT)
        photoPickerIntent.type = "image/*"
        photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(photoPickerIntent, CAMERA_REQUEST_GALLERY)
    }

    /**
     * For either request code, the action runs only if exactly two results come back and both are
     * granted. Any other count, or a denial, does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PermissionUtils.REQUEST_PERMISSION_CAMERA) {
            if (grantResults.size == 2 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) requestCameraAction()
        } else if (requestCode == PermissionUtils.REQUEST_PERMISSION_STORAGE) {
            if (grantResults.size == 2 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                requestGalleryAction()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // An upload still running is cancelled, so its callback does not update views after the
        // fragment is gone.
        if (profileCall?.isExecuted == true) profileCall?.cancel()
    }
}
