/*
 * Shows the signed-in user's name and picture, and opens screens for changing the password and the
 * picture. initViews first fills the views from locally stored values. Then every onResume fetches
 * the profile again over Retrofit, and a response with code 602 overwrites those values. The host
 * must implement InfoInterface, which onAttach enforces. The fragment uses it to hide the menu,
 * set the title and leave the screen when the request fails. profileCall holds the one request in
 * flight; each resume replaces it, and onDestroy cancels it.
 */
package com.evritix.tracker.ui.profile.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evritix.tracker.R
import com.evritix.tracker.ui.WebViewActivity
import com.evritix.tracker.ui.WebViews
import com.evritix.tracker.ui.device.info.interfaces.InfoInterface
import com.evritix.tracker.ui.profile.models.UserResponseModel
import com.evritix.tracker.util.Utils
import de.hdodenhof.circleimageview.CircleImageView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileFragment: Fragment(), View.OnClickListener {


    private lateinit var nameTv: AppCompatTextView
    private lateinit var userImage: CircleImageView
    private lateinit var passwordBtn: AppCompatImageButton
    private lateinit var imageBtn: AppCompatImageButton
    private lateinit var nameBtn: AppCompatImageButton
    private lateinit var dataPB: RelativeLayout
    /**
     * Set in onAttach to the host activity.
     */
    private var listener: InfoInterface? = null
    private var profileCall: Call<UserResponseModel>? = null

    override fun onResume() {
        super.onResume()
        listener?.onMenuShow(false)
        listener?.onTitleChange(getString(R.string.nav_profile))
        getDeviceData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // isExecuted is true once enqueue has run. After the cancel, Retrofit reports onFailure
        // with a cancelled call, and the callback ignores it.
        if (profileCall != null && profileCall!!.isExecuted) profileCall!!.cancel()
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener =
            if (context is InfoInterface) {
                context
            } else {
                // The fragment depends on the host for its title, its menu and back navigation, so
                // any other host is rejected at attach time.
                throw ClassCastException("$context must implement ProfileFragment.InfoInterface")
            }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_profile, container, false)

        initViews(view)
        return view
    }

    /**
     * Called from onResume, so each return to this screen replaces profileCall with a new request,
     * cancelling one still in flight, and shows the progress overlay again.
     */
    private fun getDeviceData() {

        dataPB.visibility = View.VISIBLE

        // Cancelling the previous request keeps an older response from overwriting this newer one.
        profileCall?.cancel()
        profileCall = Utils.RestClient().getUserProfile(Utils.getToken(activity!!))
        profileCall!!.enqueue(object: Callback<UserResponseModel> {
            override fun onFailure(call: Call<UserResponseModel>, t: Throwable) {
                // A cancelled call, from a newer request or from onDestroy, returns quietly so
                // that a replaced request neither shows a toast nor closes the screen.
                if (call.isCanceled()) {
                    return
                }

                Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                listener?.onBack()
            }

            override fun onResponse(call: Call<UserResponseModel>, response: Response<UserResponseModel>) {
                // The overlay is hidden for every HTTP response, whether or not it succeeded.
                dataPB.visibility = View.GONE
                if (!response.isSuccessful()) {
                    Toast.makeText(activity, "Operation failed", Toast.LENGTH_SHORT).show()
                    listener?.onBack()
                    return
                }

                val userResponse = response.body()!!
                // Only body code 602 fills the views. Any other code shows the server's message as
                // a toast and leaves the stored values on screen.
                if (userResponse.code != null && userResponse.code == 602) {
                    if (userResponse.data!!.firstName != null) {
                        // If firstName is "Ann" and lastName is "Lee", the name shows as "Ann
                        // Lee". If lastName is null, it shows "Ann". If firstName is null, it
                        // falls back to username.
                        val fullName = if (userResponse.data!!.lastName != null) userResponse.data!!.firstName + " " + userResponse.data!!.lastName else userResponse.data!!.firstName
                        nameTv.text = fullName
                    } else nameTv.text = userResponse.data!!.username

                    // Both the disk and the memory cache are skipped, so a newly uploaded picture
                    // at the same location is fetched again instead of coming from a stale cache.
                    Glide.with(userImage.context)
                        .load(Utils.getProfilePic(activity!!))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .placeholder(R.drawable.ic_profile_user)
                        .error(R.drawable.ic_profile_user)
                        .into(userImage)
                } else
                    Toast.makeText(activity, userResponse.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onClick(view: View) {
        when(view.id) {
            // Opens the password change page in WebViewActivity, selected by the "page" extra.
            R.id.profileUserPasswordEdit -> run {
                val intent = Intent(activity, WebViewActivity::class.java)
                intent.putExtra("page", WebViews.CHANGE_PASSWORD)
                startActivity(intent)
            }
            // Replaces this fragment in the activity's container and adds a back stack entry. The
            // count becomes 2, so the activity's back handling pops back here instead of
            // finishing.
            R.id.profileUserImageEdit -> run {
                val fragment = ProfilePictureFragment()
                parentFragmentManager
                    .beginTransaction()
                    .replace(R.id.container_fl_login, fragment)
                    .addToBackStack("change_picture")
                    .commit()
            }
        }
    }

    private fun initViews(view: View) {
        nameTv = view.findViewById(R.id.profileUserName)
        dataPB = view.findViewById(R.id.profileProgressLayout)

        passwordBtn = view.findViewById(R.id.profileUserPasswordEdit)
        imageBtn = view.findViewById(R.id.profileUserImageEdit)
        nameBtn = view.findViewById(R.id.profileUserNameEdit)

        imageBtn.setOnClickListener(this)
        passwordBtn.setOnClickListener(this)

        userImage = view.findViewById(R.id.profileUserImage)

        // The stored name shows at once, before the network response replaces it.
        nameTv.text = Utils.getName(activity!!)

        // Same uncached load as in onResponse, so the picture is fresh each time the view is
        // created.
        Glide.with(userImage.context)
            .load(Utils.getProfilePic(activity!!))
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .placeholder(R.drawable.ic_profile_user)
            .error(R.drawable.ic_profile_user)
            .into(userImage)
    }
}
