/*
 * Implements DataManager. Login, user, org-settings and time values live in one private
 * SharedPreferences file, and most API methods pass straight through to the Retrofit ApiService.
 * Resource calls read the stored access token afresh on each call and pass it as the token
 * argument; several of them build their JSON bodies from name-value pairs with a fresh Gson. Org
 * settings are kept as Gson JSON text. One org-settings request is wrapped as LiveData, and
 * Retrofit's callback posts either the body or an error into it.
 */
package app.client.core.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.client.core.data.network.ApiService
import app.client.core.data.network.resource.ApiResource
import app.utils.AppConstants
import co.classplus.app.data.model.splash.OrgSettingsResponse
import co.classplus.app.data.network.retrofit.RetrofitException
import co.thor.app.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import javax.inject.Inject
import javax.inject.Singleton

/** DataManager over the app's SharedPreferences and the server's API. */
@Singleton
class AppDataManager @Inject constructor(private val context: Context, private val api: ApiService) : DataManager {

    /**
     * The file name PREFS is also opened by AppModule to read "base_url", so both places share
     * this one file.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun getAccessToken() = prefs.getString("access_token", null)
    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * right after a set already sees the new value.
     */
    override fun setAccessToken(token: String?) = prefs.edit().putString("access_token", token).apply()
    /**
     * Defaults to the logged-out mode when nothing has been stored.
     */
    override fun getLoggedInMode() = prefs.getInt("logged_in_mode", AppConstants.LoginMode.MODE_LOGGED_OUT.type)
    override fun setLoggedInMode(mode: Int) = prefs.edit().putInt("logged_in_mode", mode).apply()
    /**
     * -1 means no user is stored; user type and type-user id use the same default.
     */
    override fun getUserId() = prefs.getInt("user_id", -1)
    override fun getUserType() = prefs.getInt("user_type", -1)
    override fun getUserName() = prefs.getString("user_name", null)
    override fun getUserPhone() = prefs.getString("user_phone", null)
    override fun isDemoUser() = prefs.getBoolean("user_demo", false)
    /**
     * All six user fields are written through one editor and one apply, so they change together.
     */
    override fun setUser(id: Int, type: Int, name: String?, email: String?, phone: String?, isDemo: Boolean) =
        prefs.edit().putInt("user_id", id).putInt("user_type", type).putString("user_name", name)
            .putString("user_email", email).putString("user_phone", phone).putBoolean("user_demo", isDemo).apply()
    override fun getTypeUserId() = prefs.getInt("type_user_id", -1)
    override fun setTypeUserId(id: Int) = prefs.edit().putInt("type_user_id", id).apply()
    override fun getGuestToken() = prefs.getString("guest_token", null)
    override fun setGuestToken(token: String?) = prefs.edit().putString("guest_token", token).apply()
    /**
     * Org id and code are read from app resources rather than preferences, so no setter exists for
     * them.
     */
    override fun getOrgId() = context.resources.getInteger(R.integer.org_id)
    override fun getOrgCode(): String = context.getString(R.string.org_code)
    /**
     * Null when nothing is stored; otherwise the stored JSON is parsed back into the settings
     * model.
     */
    override fun getOrgSettings(): OrgSettingsResponse? =
        prefs.getString("org_settings", null)?.let { Gson().fromJson(it, OrgSettingsResponse::class.java) }
    override fun setOrgSettings(settings: OrgSettingsResponse?) =
        prefs.edit().putString("org_settings", settings?.let { Gson().toJson(it) }).apply()
    override fun saveDateTimeStamp(dateTimeStamp: Long) = prefs.edit().putLong("date_time_stamp", dateTimeStamp).apply()
    /**
     * 0 when no timestamp has been saved.
     */
    override fun getDateTimeStamp() = prefs.getLong("date_time_stamp", 0)
    override fun saveTimeFormat(timeFormat: String) = prefs.edit().putString("time_format", timeFormat).apply()
    override fun getTimeFormat() = prefs.getString("time_format", null)

    /**
     * Login and OTP calls forward the caller's JSON body unchanged and return the API's
     * Observable.
     */
    override fun orgLogin(params: JsonObject) = api.orgLogin(params)
    override fun trueCallerLogin(params: JsonObject) = api.trueCallerLogin(params)
    override fun trueCallerSignUp(params: JsonObject) = api.trueCallerSignUp(params)
    override fun verifyOtp(params: JsonObject) = api.verifyOtp(params)
    override fun registerUser(params: JsonObject) = api.registerUser(params)
    override fun sendOtp(params: JsonObject) = api.sendOtp(params)
    override fun sendOtpViaCall(params: JsonObject) = api.sendOtpViaCall(params)
    override fun getForceUpdate(orgCode: String?, version: String?) = api.getForceUpdate(orgCode, version)
    override fun fetchOrgSettings(countryCode: String, timeZone: String, orgId: Int, orgCode: String) =
        api.fetchOrgSettings(countryCode, timeZone, orgId, orgCode)

    /**
     * Unlike fetchOrgSettings, the request is enqueued right away, so it starts when this method
     * runs, not when the LiveData is observed. Each call makes a new request and a new LiveData.
     */
    override fun getOrgSettingsLiveData(countryCode: String, timeZone: String, orgId: Int, orgCode: String): LiveData<ApiResource<OrgSettingsResponse>> {
        val result = MutableLiveData<ApiResource<OrgSettingsResponse>>()
        api.orgSettingsCall(countryCode, timeZone, orgId, orgCode).enqueue(object : Callback<OrgSettingsResponse> {
            override fun onResponse(call: Call<OrgSettingsResponse>, response: Response<OrgSettingsResponse>) {
                // postValue may be called from any thread. A non-2xx answer becomes an HTTP
                // RetrofitException with no body. A 2xx answer with an empty body yields neither
                // body nor error, so ResourceUtils.isSuccess is false for it.
                result.postValue(if (response.isSuccessful) ApiResource(response.body(), null)
                                 else ApiResource(null, RetrofitException.httpError(HttpException(response))))
            }

            override fun onFailure(call: Call<OrgSettingsResponse>, t: Throwable) {
                // Network and conversion failures become a RetrofitException built from the
                // throwable, with no body.
                result.postValue(ApiResource(null, RetrofitException.from(t)))
            }
        })
        return result
    }

    /**
     * True only when the calling process or this app holds the CAMERA permission.
     */
    override fun isCameraAllowed() =
        context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    override fun setHmsPreference(enabled: Boolean) = prefs.edit().putBoolean("hms_preference", enabled).apply()
    /**
     * Live-session calls take the token from their caller, unlike the resource calls below.
     */
    override fun getExistingSession(authToken: String?, body: JsonObject) = api.getExistingSession(authToken, body)
    override fun createSession(authToken: String?, body: JsonObject) = api.createSession(authToken, body)
    override fun getSessionDetails(authToken: String?, liveSessionId: Int, isAgora: Int?) =
        api.getSessionDetails(authToken, liveSessionId, isAgora)
    override fun startLiveSession(authToken: String?, liveSessionId: Int, body: JsonObject) =
        api.startLiveSession(authToken, liveSessionId, body)
    override fun endLiveClass(authToken: String?, liveSessionId: Int, isFromTeacher: Int?, body: JsonObject) =
        api.endLiveClass(authToken, liveSessionId, isFromTeacher, body)
    override fun joinHmsSession(authToken: String?, body: JsonObject) = api.joinHmsSession(authToken, body)
    override suspend fun getHmsStreamUrl(authToken: String?, body: JsonObject) = api.getHmsStreamUrl(authToken, body)
    // ---- resources: the stored token goes with each call ----
    override fun getResources(batchId: Int, folderId: Int, offset: Int, limit: Int, sortBy: String?, search: String?, tags: String?) =
        api.getResources(getAccessToken(), batchId, folderId, offset, limit, sortBy, search, tags)
    /**
     * getAccessToken() is read at call time, so a token stored after login is used without
     * rebuilding anything.
     */
    override fun getBatchDetails(batchId: Int) = api.getBatchDetails(getAccessToken(), batchId)
    override fun getResourceTags(batchId: Int) = api.getResourceTags(getAccessToken(), batchId)
    /**
     * Body example: name "Maths", parentId 3, batchCode null gives {"name":"Maths","parentId":3},
     * because the default Gson used here omits null values.
     */
    override fun createFolder(name: String, parentId: Int, batchCode: String?) =
        api.createFolder(getAccessToken(), json("name" to name, "parentId" to parentId, "batchCode" to batchCode))
    /**
     * The tag ids become a JSON array, e.g. [1,2]; a null list leaves "tags" out of the body.
     */
    override fun editFolder(id: Int, name: String, tagIds: List<Int>?) = api.editFolder(getAccessToken(), id, json("name" to name, "tags" to tagIds))
    override fun renameFreeVideo(id: Int, name: String) = api.renameFreeVideo(getAccessToken(), id, json("name" to name))
    override fun renameBatchResource(id: Int, name: String) = api.renameBatchResource(getAccessToken(), id, json("name" to name))
    /**
     * The flag goes in the body as "isActive": true or false.
     */
    override fun setVideoActive(id: Int, active: Boolean) = api.setVideoActive(getAccessToken(), id, json("isActive" to active))
    override fun deleteVideo(id: Int) = api.deleteVideo(getAccessToken(), id)
    /**
     * deleteContents travels as a query parameter, not in a body.
     */
    override fun deleteFreeFolder(id: Int, deleteContents: Boolean) = api.deleteFreeFolder(getAccessToken(), id, deleteContents)
    override fun deleteBatchFolder(id: Int) = api.deleteBatchFolder(getAccessToken(), id)
    override fun addVideo(title: String, url: String, folderId: Int, batchId: Int) =
        api.addVideo(getAccessToken(), json("title" to title, "url" to url, "folderId" to folderId, "batchId" to batchId))
    override fun markVideoShared(id: Int) = api.markVideoShared(getAccessToken(), id)
    override fun getVideo(id: Int) = api.getVideo(getAccessToken(), id)

    /**
     * Converts the pairs to a map and then to a JSON object. A repeated key keeps its last value,
     * as mapOf does.
     */
    private fun json(vararg fields: Pair<String, Any?>) = Gson().toJsonTree(mapOf(*fields)).asJsonObject

    companion object {
        /**
         * Shared preferences file name, public so AppModule can open the same file.
         */
        const val PREFS = "app_prefs"
    }
}
