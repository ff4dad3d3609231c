/*
 * Lets the user take a photo or pick one from storage, crops it to a square through an external
 * crop activity, saves the crop as a new file and returns that file's path to the caller. onCreate
 * reads the "type" and "image" extras and builds the views. The retake button runs the permission
 * check, which either starts the camera or gallery intent or asks for permission, and
 * onRequestPermissionsResult resumes the same path once permission is granted. Camera and gallery
 * results both go through performCrop, and the crop result is saved, shown in the circular view
 * and kept in devicePreviewPath. The use button hands that path back as the "image" extra.
 */
package com.evritix.tracker.ui.device.edit

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.evritix.tracker.R
import com.evritix.tracker.ui.BaseActivity
import com.evritix.tracker.util.MediaUtils
import com.evritix.tracker.util.NougatFileProvider
import com.evritix.tracker.util.PermissionUtils

import de.hdodenhof.circleimageview.CircleImageView

class CaptureActivity : BaseActivity(), View.OnClickListener {
    lateinit var cameraIvCf: CircleImageView
    lateinit var retakeBtnCf: AppCompatButton
    lateinit var useBtnCf: AppCompatButton
    lateinit var toolbar: Toolbar

    /**
     * Camera output target, passed as EXTRA_OUTPUT and later handed to performCrop when the camera
     * returns RESULT_OK.
     */
    var imageUri: Uri? = null
    /**
     * "gallery" selects the gallery flow; any other value, including null when the extras lack
     * "type", selects the camera flow.
     */
    var type: String? = null
    /**
     * Optional image from the caller, loaded into the preview once at start.
     */
    var image: String? = null
    var supportActionBarLayout: ActionBar? = null
    /**
     * Set only after a crop result has been saved; the use button returns a result only when this
     * is non-null.
     */
    var devicePreviewPath: String? = null
    var imageUriCrop: Uri? = null
    /**
     * Requires both CAMERA and WRITE_EXTERNAL_STORAGE. If either is missing and the
     * "menifest_permission" preference is true, a toast is shown and the user is sent to the app
     * info screen; otherwise PermissionUtils requests the permissions.
     */
    private fun attemptCameraAccess() {
        if (ContextCompat.checkSelfPermission(applicationContext,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(applicationContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("menifest_permission",
                            false)) {
                Toast.makeText(applicationContext,
                        "Please give the access permission",
                        Toast.LENGTH_SHORT).show()
                PermissionUtils.showAppInfo(this)
            } else {
                PermissionUtils.checkCameraPermission(this)

            }
        } else
            requestCameraAction()
    }

    /**
     * Same decision as attemptCameraAccess, but it checks only WRITE_EXTERNAL_STORAGE and starts
     * the gallery picker when that permission is held.
     */
    private fun attemptStorageAccess() {
        if (ContextCompat.checkSelfPermission(applicationContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("menifest_permission",
                            false)) {
                Toast.makeText(applicationContext,
                        "Please give the access permission",
                        Toast.LENGTH_SHORT).show()
                PermissionUtils.showAppInfo(this)
            } else {
                PermissionUtils.checkStoragePermission(this)
            }
        } else
            requestGalleryAction()
    }

    private fun checkForPermission() {
        if (type == "gallery") {
            attemptStorageAccess()
        } else
            attemptCameraAccess()
    }

    /**
     * This method will initialise the views
     */
    private fun initViews() {
        cameraIvCf = findViewById(R.id.camera_iv_cf)
        retakeBtnCf = findViewById(R.id.retake_btn_cf)
        useBtnCf = findViewById(R.id.use_btn_cf)
        // The get button from the shared layout is not used here.
        val getBtnCf: Button = findViewById<AppCompatButton>(R.id.get_btn_cf)
        getBtnCf.visibility = View.GONE
        if (type == "gallery") {
            retakeBtnCf.text = resources.getString(R.string.choosePhoto)
        } else
            retakeBtnCf.text = resources.getString(R.string.takePhoto)
        retakeBtnCf.setOnClickListener(this)
        useBtnCf.setOnClickListener(this)
        // Hidden until a crop has been saved, so nothing can be returned before an image exists.
        useBtnCf.visibility = View.GONE

        if (image != null) {
            Glide.with(this)
                    .load(image)
                    .into(cameraIvCf)
        }
    }

    /**
     * NougatFileProvider supplies the file URI that the camera app writes the photo to; the result
     * comes back under CAMERA_REQUEST_CAMERA.
     */
    fun requestCameraAction() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        imageUri = NougatFileProvider().
                getOutputMediaFileUri(applicationContext,
                        MEDIA_TYPE_IMAGE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, CAMERA_REQUEST_CAMERA)
    }

    /**
     * Sends picUri to any activity that handles the crop action and asks it to write the crop into
     * a fresh imageUriCrop; the result comes back under request code 300.
     */
    private fun performCrop(picUri: Uri?) {
        val cropIntent = Intent("com.android.camera.action.CROP")
        // indicate image type and Uri
        cropIntent.setDataAndType(picUri, "image/*")
        // set crop properties
        imageUriCrop = NougatFileProvider().
                getOutputMediaFileUri(applicationContext,
                        MEDIA_TYPE_IMAGE)
        // Every package that can handle the crop intent gets read and write access to the output
        // URI, so whichever cropper the user picks can write into it.
        val resInfoList = applicationContext.packageManager
                .queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            grantUriPermission(packageName, imageUriCrop, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // This read grant covers the intent's data, that is, the source image.
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        cropIntent.putExtra("scaleType", "centerCrop")
        cropIntent.putExtra("crop", "true")
        // A 5:5 aspect ratio with a 500 by 500 output gives a square crop.
        cropIntent.putExtra("outputX", 500)
        cropIntent.putExtra("outputY", 500)
        cropIntent.putExtra("aspectX", 5)
        cropIntent.putExtra("aspectY", 5)
        cropIntent.putExtra("scaleUpIfNeeded", true)
        cropIntent.putExtra("output", imageUriCrop)
        cropIntent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString())

        // start the activity - we handle returning in onActivityResult
        startActivityForResult(cropIntent, 300)
    }

    /**
     * Method used to seup the lonely tool bar
     */
    private fun setUpToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBarLayout = supportActionBar
        assert(supportActionBarLayout != null)
        if (type == "gallery") {
            supportActionBarLayout?.title = getString(R.string.txt_customize_gallery)
        } else
            supportActionBarLayout?.title = getString(R.string.takePhoto)

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }


    /**
     * Accepts any image MIME type; the returned content URI goes to performCrop under
     * CAMERA_REQUEST_GALLERY.
     */
    fun requestGalleryAction() {
        var intent = Intent()
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, CAMERA_REQUEST_GALLERY);
    }

    /**
     * It will operate on camera back
     * @param requestCode camera code
     * *
     * @param resultCode  result code success;
     * *
     * @param data        details data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or unknown request does nothing, so the preview stays as it was. Any
        // exception in these steps, such as null data, an unreadable stream or no activity for the
        // crop intent, is caught and reported with a toast.
        super.onActivityResult(requestCode, resultCode, data)
        try {
            if (requestCode == CAMERA_REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
                performCrop(imageUri);
            } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
                // imageUriCrop is kept across recreation; should it still be null, the cropper's
                // returned data string is used instead.
                if (imageUriCrop == null) {
                    imageUriCrop = Uri.parse(data!!.dataString!!.toString())
                }
                // The whole crop output is read into memory and then written as a new file, so the
                // returned path does not depend on the cropper's URI.
                val inputData = MediaUtils.readStreamToBytes(applicationContext.contentResolver.openInputStream(imageUriCrop!!))
                // With currentTimeMillis at 123456 the name is "IMG_123456.jpeg", so each saved
                // crop gets its own file.
                val fileName = "IMG_" + System.currentTimeMillis() + ".jpeg"
                val path = MediaUtils.writeImage(applicationContext,
                        inputData,
                        fileName)
                devicePreviewPath = path
                // Disk caching is off, and the signature changes with the byte count; for example,
                // 48213 bytes gives the key "48213@", or "null@" when the read returned null.
                Glide.with(this).
                        load(path).
                        apply(RequestOptions.centerCropTransform().
                                diskCacheStrategy(DiskCacheStrategy.NONE).
                                signature(ObjectKey(inputData?.size.toString() + "@"))).
                        into(cameraIvCf)
                // After a successful crop, the retake and use actions are both offered.
                retakeBtnCf.text = resources.getString(R.string.retake)
                useBtnCf.visibility = View.VISIBLE
                retakeBtnCf.visibility = View.VISIBLE
                // User had pick an image.

            } else if (requestCode == CAMERA_REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
                performCrop(data!!.data);
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(applicationContext, R.string.error_something, Toast.LENGTH_SHORT).show()
        }
    }

    // The camera and crop targets survive the activity being recreated while the other app runs.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageUri", imageUri)
        outState.putParcelable("imageUriCrop", imageUriCrop)
    }


    /**
     * Retake restarts the permission-and-capture path. Use finishes in every case, but it sets
     * RESULT_OK with the path only when one exists; otherwise the caller gets the default canceled
     * result.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.retake_btn_cf) {
            checkForPermission()
        } else if (v.id == R.id.use_btn_cf) {
            if(devicePreviewPath != null) {
                val data = Intent()
                data.putExtra("image", devicePreviewPath)
                setResult(Activity.RESULT_OK, data)
            }
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture)
        // Restoring both URIs before any result arrives lets onActivityResult find the camera and
        // crop targets after recreation.
        imageUri = savedInstanceState?.getParcelable("imageUri")
        imageUriCrop = savedInstanceState?.getParcelable("imageUriCrop")
        val extras = intent.extras
        // Without extras the activity runs in camera mode with no initial image.
        if (extras != null) {
            type = extras.getString("type")
            image = extras.getString("image")
        } else
            type = "camera"

        // Both calls read type, so it must be set before they run.
        setUpToolbar()
        initViews()
    }

    /**
     * This will control the user permission manager
     * @param requestCode  code request
     * *
     * @param permissions  permissions which provided
     * *
     * @param grantResults result code success or failed
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        // Resumes the flow only when exactly two results come back and the first is granted; the
        // second entry is not examined, and a denial does nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PermissionUtils.REQUEST_PERMISSION_CAMERA) {
            if (grantResults.size == 2 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                requestCameraAction()
            }
        } else if (requestCode == PermissionUtils.REQUEST_PERMISSION_STORAGE) {
            if (grantResults.size == 2 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                requestGalleryAction()
            }
        }
    }

    /**
     * Request codes 100 (camera) and 200 (gallery) are kept apart from the literal 300 used for
     * the crop; MEDIA_TYPE_IMAGE is passed to NougatFileProvider.getOutputMediaFileUri.
     */
    companion object {
        var CAMERA_REQUEST_CAMERA = 100
        var CAMERA_REQUEST_GALLERY = 200
        var MEDIA_TYPE_IMAGE = 1
    }
}
