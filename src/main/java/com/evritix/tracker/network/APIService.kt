/*
 * Declares the app's HTTP API as a Retrofit interface: Retrofit builds the implementation at
 * runtime, turns each method's annotations and arguments into a request, and returns a Call that
 * the caller runs with execute or enqueue. Most methods take the Authorization header value as an
 * argument, and Retrofit leaves that header out when the value is null. Each returned Call can run
 * only once, so a retry needs clone(). Paths that start with '/' resolve from the host root and
 * ignore any path in the base URL, while paths without one are appended to it.
 */
package com.evritix.tracker.network

import com.evritix.tracker.ui.device.activity.models.GraphResponseModel
import com.evritix.tracker.ui.device.add.models.InviteModel
import com.evritix.tracker.ui.device.add.models.InviteResponseModel
import com.evritix.tracker.ui.device.edit.models.EditCategoriesResponseModel
import com.evritix.tracker.ui.device.info.models.DeviceDetailModel
import com.evritix.tracker.ui.device.info.models.InvitationModel
import com.evritix.tracker.ui.device.info.models.NotificationModel
import com.evritix.tracker.ui.device.info.models.RemoveModel
import com.evritix.tracker.ui.device.info.models.SafeZoneResponseModel
import com.evritix.tracker.ui.device.msisdn.models.UpdateMsisdnModel
import com.evritix.tracker.ui.device.safezone.models.SafeZoneModel
import com.evritix.tracker.ui.device.safezone.models.WifiListModel
import com.evritix.tracker.ui.profile.models.UserResponseModel
import com.evritix.tracker.ui.sso.models.SsoResponseModel
import com.evritix.tracker.ui.tracker.login.models.ActivateModel
import com.evritix.tracker.ui.tracker.login.models.LoginModel
import com.evritix.tracker.ui.tracker.login.models.LoginResponseModel
import com.evritix.tracker.ui.tracker.login.models.RegisterModel
import com.evritix.tracker.ui.tracker.login.models.RegisterResponseModel
import com.evritix.tracker.ui.tracker.models.AlertResponseModel
import com.evritix.tracker.ui.tracker.models.AlertsCountResponseModel
import com.evritix.tracker.ui.tracker.models.ClearAlertResponseModel
import com.evritix.tracker.ui.tracker.models.DeviceDataLogsModel
import com.evritix.tracker.ui.tracker.models.DeviceLogResponseModel
import com.evritix.tracker.ui.tracker.models.DeviceModel
import com.evritix.tracker.ui.tracker.models.DogWalkerResponseModel
import com.evritix.tracker.ui.tracker.login.models.FcmModel
import com.evritix.tracker.ui.tracker.login.models.FcmRemoveModel
import com.evritix.tracker.ui.tracker.models.OnDemandResponseModel

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface APIService {

    /**
     * Sends LoginModel as the JSON body with no Authorization header, since the method takes no
     * header parameter.
     */
    @POST("/users/authenticate")
    fun login(@Body body: LoginModel): Call<LoginResponseModel>

    @GET("/devices/getAssignedDevices")
    fun getDevices(@Header("Authorization") headerValues: String?): Call<DeviceModel>

    @Multipart
    @POST("/devices/addDevice")
    fun addDevice(
        @Header("Authorization") headerValues: String?,
        @Part("name") name: RequestBody?,
        @Part("imei") imei: RequestBody?,
        @Part("lattitude") lattitude: RequestBody?,
        @Part("longitude") longitude: RequestBody?,
        @Part("categoryId") categoryId: RequestBody?,
        @Part("categoryName") categoryName: RequestBody?,
        @Part("isCustom") isCustom: RequestBody?,
        @Part("color") color: RequestBody?,
        @Part("icon") icon: RequestBody?,
        @Part("accessKey") accessKey: RequestBody?,
        @Part("msisdn") msisdn: RequestBody?,
        @Part dp: MultipartBody.Part?
    ): Call<DeviceDetailModel>


    /**
     * The imei argument fills the {id} segment and Retrofit percent-encodes it, so a '/' inside it
     * stays within one segment.
     */
    @GET("/users/removeDevice/{id}")
    fun deleteDevice(
        @Header("Authorization") headerValues: String?,
        @Path("id") imei: String
    ): Call<InviteResponseModel>

    /**
     * Unlike deleteDevice, imei is nullable here, but a null path value makes Retrofit throw
     * IllegalArgumentException while building the request, so callers must pass a value.
     */
    @GET("/devices/device/{id}")
    fun deviceDetails(
        @Header("Authorization") headerValues: String?,
        @Path("id") imei: String?
    ): Call<DeviceDetailModel>

    @POST("/users/register")
    fun register(@Body body: RegisterModel): Call<RegisterResponseModel>

    @PUT("/users/activate")
    fun activate(@Body activateModel: ActivateModel): Call<LoginResponseModel>

    @PUT("/users/password/reset")
    fun resetPassword(@Body activateModel: ActivateModel): Call<InviteResponseModel>

    /**
     * A null email leaves the query parameter out, so the request goes to a bare /users/send-otp.
     */
    @GET("/users/send-otp")
    fun resendOtp(@Query("email") email: String?): Call<InviteResponseModel>

    @POST("/users/setFcm")
    fun fcm(
        @Header("Authorization") headerValues: String?,
        @Body fcmModel: FcmModel
    ): Call<InviteResponseModel>


    /**
     * Returns the raw ResponseBody rather than a parsed model, and the caller must close it after
     * reading.
     */
    @POST("/users/removeFcm")
    fun removeFcm(
        @Header("Authorization") headerValues: String?,
        @Body fcmModel: FcmRemoveModel
    ): Call<ResponseBody>

    @POST("/activities/getReport/{imei}")
    @FormUrlEncoded
    fun getActivityReport(
        @Header("Authorization") headerValues: String?, @Path(
            value = "imei",
            encoded = true
        ) imei: String?, @Field("weight") weight: Int,
        @Field("goal") goal: Int,
        @Field("weightType") weightType: String,
        @Field("curDate") curDate: String,
        @Field("timezone") timeZone: String
    ): Call<GraphResponseModel>

    /**
     * The whole target comes from url, resolved against the base URL: an absolute URL replaces the
     * base, and a relative one is joined to it.
     */
    @GET("")
    fun sendSOS(
        @Url url: String,
        @Header("Authorization") headerValues: String?
    ): Call<ResponseBody>

    /**
     * Both path values skip percent-encoding; the Authorization header comes last here, but
     * argument order does not change the request.
     */
    @GET("/devices/getLogs/{imei}/{count}")
    fun getDeviceHistory(
        @Path(value = "imei", encoded = true) imei: String,
        @Path(value = "count", encoded = true) count: String,
        @Header("Authorization") headerValues: String?
    ): Call<DeviceLogResponseModel>

    /**
     * This path has no leading slash, so it is appended to the base URL's path: with a base path
     * of /api/, the request goes to /api/devices/getLogsWithAlertCount/{imei}/{limit}.
     */
    @GET("devices/getLogsWithAlertCount/{imei}/{limit}")
    fun getDataWithLogs(
        @Header("Authorization") headerValues: String?,
        @Path("imei") imei: String?,
        @Path("limit") limit: String
    ): Call<DeviceDataLogsModel>

    /**
     * A POST whose address comes entirely from url, with filter and curDate sent as form fields.
     */
    @FormUrlEncoded
    @POST
    fun getHistory(
        @Header("Authorization") headerValues: String?, @Url url: String, @Field("filter") filter: String, @Field(
            "curDate"
        ) curDate: String
    ): Call<DeviceLogResponseModel>

    @GET("")
    fun callTracking(
        @Header("Authorization") headerValues: String?,
        @Url url: String
    ): Call<InviteResponseModel>

    /**
     * getAlertCount, getAlerts and clearAlerts all take the full address as an argument, so the
     * caller builds any device or filter values inside it.
     */
    @GET
    fun getAlertCount(
        @Header("Authorization") headerValues: String?,
        @Url url: String
    ): Call<AlertsCountResponseModel>

    @GET
    fun getAlerts(
        @Header("Authorization") headerValues: String?,
        @Url url: String
    ): Call<AlertResponseModel>

    @DELETE
    fun clearAlerts(
        @Header("Authorization") headerValues: String?,
        @Url url: String
    ): Call<ClearAlertResponseModel>

    /**
     * The fixed name=all query is part of the annotated path, so every call sends the same
     * address.
     */
    @GET("/categories/category?name=all")
    fun getImageCategories(@Header(value = "Authorization") authorization: String?): Call<EditCategoriesResponseModel>

    /**
     * Uses the same multipart scheme as addDevice, but the device is named by the 'id' part
     * instead of the URL; null parts are left out, so only non-null fields reach the server.
     */
    @Multipart
    @PUT("/devices/device")
    fun updateDevice(
        @Header("Authorization") headerValues: String?,
        @Part("name") name: RequestBody?,
        @Part("id") id: RequestBody?,
        @Part("lattitude") lattitude: RequestBody?,
        @Part("longitude") longitude: RequestBody?,
        @Part("categoryId") categoryId: RequestBody?,
        @Part("categoryName") categoryName: RequestBody?,
        @Part("isCustom") isCustom: RequestBody?,
        @Part("color") color: RequestBody?,
        @Part("icon") icon: RequestBody?,
        @Part("gender") gender: RequestBody?,
        @Part("weight") weight: RequestBody?,
        @Part("weightType") weightType: RequestBody?,
        @Part("goal") goal: RequestBody?,
        @Part dp: MultipartBody.Part?
    ): Call<InviteResponseModel>

    /**
     * getSafeZone, deleteSafezone and createSafezone share /safezones/safezone and differ only by
     * HTTP method: GET and DELETE pass their key as a query parameter, while POST sends a
     * SafeZoneModel body.
     */
    @GET("/safezones/safezone")
    fun getSafeZone(
        @Header("Authorization") headerValues: String?,
        @Query("deviceId") deviceId: String
    ): Call<SafeZoneResponseModel>

    @GET("/users/profile")
    fun getUserProfile(@Header("Authorization") headerValues: String?): Call<UserResponseModel>




    @GET("/devices/on-demond")
    fun onDemand(@Header("Authorization") headerValues: String?, @Query("imei") imei:String?): Call<OnDemandResponseModel>

    @GET("/users/verify-token")
    fun isValid(@Header("Authorization") headerValues: String?): Call<InviteResponseModel>

    /**
     * The deviceId argument is sent under the query key imei, and the reply is parsed as
     * WifiListModel.
     */
    @GET("/devices/wakeup-device")
    fun getWifiList(@Header("Authorization") headerValues: String?,@Query("imei") deviceId:String?): Call<WifiListModel>

    @DELETE("/safezones/safezone")
    fun deleteSafezone(
        @Header("Authorization") headerValues: String?,
        @Query("id") id: String
    ): Call<InviteResponseModel>


    @POST("/safezones/safezone")
    fun createSafezone(
        @Header("Authorization") headerValues: String?,
        @Body safeZoneModel: SafeZoneModel
    ): Call<InviteResponseModel>

    /**
     * The single unnamed part must be a MultipartBody.Part that already holds its form-data name,
     * since the annotation supplies none.
     */
    @Multipart
    @PUT("/users/profile")
    fun updateProfilePicture(
        @Header("Authorization") headerValues: String?,
        @Part dp: MultipartBody.Part
    ): Call<InviteResponseModel>

    /**
     * acceptDeviceInvite and updateAlertSettings both PUT to /devices/updateFlags/{id}; only the
     * body type differs (InvitationModel or NotificationModel), and the converter turns it into
     * the request body.
     */
    @PUT("/devices/updateFlags/{id}")
    fun acceptDeviceInvite(
        @Header("Authorization") headerValues: String?,
        @Path("id") imei: String?,
        @Body invitationModel: InvitationModel
    ): Call<InviteResponseModel>

    @PUT("/devices/updateFlags/{id}")
    fun updateAlertSettings(
        @Header("Authorization") headerValues: String?,
        @Path("id") imei: String,
        @Body notificationModel: NotificationModel
    ): Call<InviteResponseModel>

    @POST("/users/send-device-invitation")
    fun sendInvite(
        @Header("Authorization") headerValues: String?,
        @Body inviteModel: InviteModel
    ): Call<InviteResponseModel>

    /**
     * Sends no Authorization header, only the code query value, which is dropped if null.
     */
    @GET("/auth/token")
    fun checkToken(
        @Query("code") code: String?
    ): Call<SsoResponseModel>


    @GET("/franklin/startupdate")
    fun updateFirmware(
        @Header("Authorization") headerValues: String?,
        @Query("imei") imei: String?
    ): Call<InviteResponseModel>

    @POST("/users/invite-to-dog-walker")
    fun sendWalkerInvite(
        @Header("Authorization") headerValues: String?,
        @Body inviteModel: InviteModel
    ): Call<InviteResponseModel>

    @GET("/dogwalks")
    fun getDogWalks(
        @Header("Authorization") headerValues: String?,
        @Query("imei") imei: String?,
        @Query("startTime") startTime: String
    ): Call<DogWalkerResponseModel>

    /**
     * This relative path has no leading slash, so like getDataWithLogs it is joined to the base
     * URL's path.
     */
    @POST("devices/update-msisdn")
    fun updateMsisdn(
        @Header("Authorization") headerValues: String?,
        @Body updateMsisdnModel: UpdateMsisdnModel
    ): Call<InviteResponseModel>

    @POST("/users/removeAssignedDevice")
    fun removeUser(
        @Header("Authorization") headerValues: String?,
        @Body removeModel: RemoveModel
    ): Call<InviteResponseModel>

    /**
     * The parameter is named authorization rather than headerValues, but the header sent is still
     * Authorization.
     */
    @DELETE("/geofences/geofence/{id}")
    fun deleteGeofence(
        @Header("Authorization") authorization: String?,
        @Path("id") id: String
    ): Call<InviteResponseModel>


}
