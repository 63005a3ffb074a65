/*
 * Declares all of the app's data access: stored login, user, org and time values, then login,
 * resource and live-session API calls. Most calls return RxJava Observables. Org settings are also
 * offered as LiveData of ApiResource, and the stream-URL call is a suspend function that returns a
 * raw Retrofit Response. Resource calls take no token argument because the implementation supplies
 * the stored one, while live-session calls take the token from the caller.
 */
package app.client.core.data

import androidx.lifecycle.LiveData
import app.client.core.data.network.resource.ApiResource
import co.classplus.app.data.model.base.ForceUpdateModel
import co.classplus.app.data.model.hms.responseModel.HmsStreamUrlResponse
import co.classplus.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.classplus.app.data.model.liveClasses.EndLiveClassResponseModel
import co.classplus.app.data.model.meltedor.createSessionRM.CreateOVLiveSessionResponseModel
import co.classplus.app.data.model.meltedor.models.getExistingSession.GetExistingSessionResponseModel
import co.classplus.app.data.model.login_signup_otp.GenerateOtpResponse
import co.classplus.app.data.model.resources.FreeResourceV2ApiModel
import co.classplus.app.data.model.splash.OrgSettingsResponse
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.Response

/** The app's one way to its stored state (preferences) and to the server's API. */
interface DataManager {

    // ---- stored login and user ----
    fun getAccessToken(): String?
    fun setAccessToken(token: String?)
    /**
     * AppDataManager defaults this to the logged-out mode of AppConstants.LoginMode.
     */
    fun getLoggedInMode(): Int
    fun setLoggedInMode(mode: Int)
    /**
     * AppDataManager returns -1 when no user is stored.
     */
    fun getUserId(): Int
    fun getUserType(): Int
    fun getUserName(): String?
    fun getUserPhone(): String?
    fun isDemoUser(): Boolean
    /**
     * Writes all user fields together; no getter is declared here for the email.
     */
    fun setUser(id: Int, type: Int, name: String?, email: String?, phone: String?, isDemo: Boolean)
    /**
     * AppDataManager returns -1 when no value is set.
     */
    fun getTypeUserId(): Int
    fun setTypeUserId(id: Int)
    fun getGuestToken(): String?
    fun setGuestToken(token: String?)
    /**
     * Read from resources in AppDataManager, which is why no setter exists for org id or code.
     */
    fun getOrgId(): Int
    fun getOrgCode(): String
    /**
     * Null when nothing is stored; passing null to setOrgSettings clears the stored value.
     */
    fun getOrgSettings(): OrgSettingsResponse?
    fun setOrgSettings(settings: OrgSettingsResponse?)
    /**
     * Stored as a long; AppDataManager returns 0 when nothing has been saved.
     */
    fun saveDateTimeStamp(dateTimeStamp: Long)
    fun getDateTimeStamp(): Long
    fun saveTimeFormat(timeFormat: String)
    /**
     * Null when no format has been saved.
     */
    fun getTimeFormat(): String?

    // ---- login API ----
    fun orgLogin(params: JsonObject): Observable<JsonObject>
    /**
     * Truecaller login and sign-up take caller-built JSON bodies and return raw JSON.
     */
    fun trueCallerLogin(params: JsonObject): Observable<JsonObject>
    fun trueCallerSignUp(params: JsonObject): Observable<JsonObject>
    /**
     * Verify and register return raw JsonObject, so callers parse the fields themselves.
     */
    fun verifyOtp(params: JsonObject): Observable<JsonObject>
    fun registerUser(params: JsonObject): Observable<JsonObject>
    /**
     * Text and call OTP requests share one response model.
     */
    fun sendOtp(params: JsonObject): Observable<GenerateOtpResponse.GenerateOtpResponseModel>
    fun sendOtpViaCall(params: JsonObject): Observable<GenerateOtpResponse.GenerateOtpResponseModel>
    /**
     * Both values may be null; they go out as query parameters.
     */
    fun getForceUpdate(orgCode: String?, version: String?): Observable<ForceUpdateModel>
    /**
     * Cold Observable: the request runs only on subscribe.
     */
    fun fetchOrgSettings(countryCode: String, timeZone: String, orgId: Int, orgCode: String): Observable<OrgSettingsResponse>
    /**
     * The same settings request as a LiveData whose request starts when this method is called.
     */
    fun getOrgSettingsLiveData(countryCode: String, timeZone: String, orgId: Int, orgCode: String): LiveData<ApiResource<OrgSettingsResponse>>

    // ---- resources ----
    fun getResources(batchId: Int, folderId: Int, offset: Int, limit: Int, sortBy: String?, search: String?, tags: String?): Observable<FreeResourceV2ApiModel>
    /**
     * Resource calls from here on: the implementation adds the stored access token, so callers
     * pass only ids and fields.
     */
    fun getBatchDetails(batchId: Int): Observable<JsonObject>
    fun getResourceTags(batchId: Int): Observable<JsonObject>
    /**
     * A null batchCode is left out of the request body.
     */
    fun createFolder(name: String, parentId: Int, batchCode: String?): Observable<JsonObject>
    /**
     * A null tag list is left out of the body.
     */
    fun editFolder(id: Int, name: String, tagIds: List<Int>?): Observable<JsonObject>
    fun renameFreeVideo(id: Int, name: String): Observable<JsonObject>
    fun renameBatchResource(id: Int, name: String): Observable<JsonObject>
    fun setVideoActive(id: Int, active: Boolean): Observable<JsonObject>
    fun deleteVideo(id: Int): Observable<JsonObject>
    /**
     * deleteContents chooses whether the folder's contents are deleted as well.
     */
    fun deleteFreeFolder(id: Int, deleteContents: Boolean): Observable<JsonObject>
    fun deleteBatchFolder(id: Int): Observable<JsonObject>
    fun addVideo(title: String, url: String, folderId: Int, batchId: Int): Observable<JsonObject>
    fun markVideoShared(id: Int): Observable<JsonObject>
    fun getVideo(id: Int): Observable<JsonObject>

    // ---- live session ----
    fun isCameraAllowed(): Boolean
    /**
     * Stored as the "hms_preference" flag in AppDataManager.
     */
    fun setHmsPreference(enabled: Boolean)
    /**
     * Live-session calls take an explicit token, which may be null.
     */
    fun getExistingSession(authToken: String?, body: JsonObject): Observable<GetExistingSessionResponseModel>
    fun createSession(authToken: String?, body: JsonObject): Observable<CreateOVLiveSessionResponseModel>
    fun getSessionDetails(authToken: String?, liveSessionId: Int, isAgora: Int?): Observable<GetExistingSessionResponseModel>
    fun startLiveSession(authToken: String?, liveSessionId: Int, body: JsonObject): Observable<CreateOVLiveSessionResponseModel>
    /**
     * isFromTeacher is nullable and is sent as a query value.
     */
    fun endLiveClass(authToken: String?, liveSessionId: Int, isFromTeacher: Int?, body: JsonObject): Observable<EndLiveClassResponseModel>
    fun joinHmsSession(authToken: String?, body: JsonObject): Observable<JoinHMSSessionResponseModel>
    /**
     * Suspends and returns the raw Response, so the caller has to check success and body itself.
     */
    suspend fun getHmsStreamUrl(authToken: String?, body: JsonObject): Response<HmsStreamUrlResponse>
}
