/*
 * Retrofit interface for the app server. Each method maps to one relative path under the base URL
 * built in AppModule; request bodies are Gson JsonObjects and answers are parsed by the Gson
 * converter. Login, OTP and settings endpoints carry no token, while resource and live endpoints
 * send one in the x-access-token header. The settings GET is declared twice, once as an Observable
 * and once as a plain Call for callback use. Paths have no leading slash, so they resolve under
 * the base URL's own path.
 */
package app.client.core.data.network

import co.classplus.app.data.model.base.ForceUpdateModel
import co.classplus.app.data.model.hms.responseModel.HmsStreamUrlResponse
import co.classplus.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.classplus.app.data.model.liveClasses.EndLiveClassResponseModel
import co.classplus.app.data.model.meltedor.createSessionRM.CreateOVLiveSessionResponseModel
import co.classplus.app.data.model.meltedor.models.getExistingSession.GetExistingSessionResponseModel
import co.classplus.app.data.model.resources.FreeResourceV2ApiModel
import co.classplus.app.data.model.login_signup_otp.GenerateOtpResponse
import co.classplus.app.data.model.splash.OrgSettingsResponse
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** The app server's API (stubs/backend serves it here). */
interface ApiService {

    // ---- login ----
    @POST("v2/orgs/login")
    fun orgLogin(@Body params: JsonObject): Observable<JsonObject>

    /**
     * Truecaller login and sign-up post caller-built JSON and return raw JSON.
     */
    @POST("v2/users/truecaller/login")
    fun trueCallerLogin(@Body params: JsonObject): Observable<JsonObject>

    @POST("v2/users/truecaller/signup")
    fun trueCallerSignUp(@Body params: JsonObject): Observable<JsonObject>

    /**
     * The body carries the typed OTP and the session id from the generate call.
     */
    @POST("v2/otp/verify")
    fun verifyOtp(@Body params: JsonObject): Observable<JsonObject>

    /**
     * Returns raw JSON, parsed by the caller.
     */
    @POST("v2/users/register")
    fun registerUser(@Body params: JsonObject): Observable<JsonObject>

    /**
     * Text OTP; its answer model is the same as the call route's.
     */
    @POST("v2/otp/generate")
    fun sendOtp(@Body params: JsonObject): Observable<GenerateOtpResponse.GenerateOtpResponseModel>

    /**
     * Call-based OTP with the same request and answer types as text OTP.
     */
    @POST("v2/otp/call")
    fun sendOtpViaCall(@Body params: JsonObject): Observable<GenerateOtpResponse.GenerateOtpResponseModel>

    /**
     * Retrofit omits a null query parameter, so a null org code or version is simply not sent.
     */
    @GET("v2/orgs/forceUpdate")
    fun getForceUpdate(@Query("orgCode") orgCode: String?, @Query("version") version: String?): Observable<ForceUpdateModel>

    /**
     * Observable form of the settings GET.
     */
    @GET("v2/orgs/settings")
    fun fetchOrgSettings(@Query("countryCode") countryCode: String, @Query("timeZone") timeZone: String,
                         @Query("orgId") orgId: Int, @Query("orgCode") orgCode: String): Observable<OrgSettingsResponse>

    /**
     * Same GET as fetchOrgSettings; returning Call lets AppDataManager enqueue it with a callback.
     */
    @GET("v2/orgs/settings")
    fun orgSettingsCall(@Query("countryCode") countryCode: String, @Query("timeZone") timeZone: String,
                        @Query("orgId") orgId: Int, @Query("orgCode") orgCode: String): Call<OrgSettingsResponse>

    // ---- resources ----
    @GET("v2/resources")
    fun getResources(@Header("x-access-token") token: String?, @Query("batchId") batchId: Int, @Query("folderId") folderId: Int,
                     @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("sortBy") sortBy: String?,
                     @Query("search") search: String?, @Query("tags") tags: String?): Observable<FreeResourceV2ApiModel>

    @GET("v2/batches/{id}")
    fun getBatchDetails(@Header("x-access-token") token: String?, @Path("id") batchId: Int): Observable<JsonObject>

    /**
     * Tags are fetched per batch through a query parameter.
     */
    @GET("v2/resources/tags")
    fun getResourceTags(@Header("x-access-token") token: String?, @Query("batchId") batchId: Int): Observable<JsonObject>

    /**
     * The folder name, parent id and batch code travel in the JSON body.
     */
    @POST("v2/resources/folders")
    fun createFolder(@Header("x-access-token") token: String?, @Body params: JsonObject): Observable<JsonObject>

    /**
     * The folder id is in the path; the new name and tags are in the body.
     */
    @PUT("v2/resources/folders/{id}")
    fun editFolder(@Header("x-access-token") token: String?, @Path("id") id: Int, @Body params: JsonObject): Observable<JsonObject>

    /**
     * Free videos and batch resources are renamed through different paths, both with a "name"
     * body.
     */
    @PUT("v2/free/videos/{id}/name")
    fun renameFreeVideo(@Header("x-access-token") token: String?, @Path("id") id: Int, @Body params: JsonObject): Observable<JsonObject>

    /**
     * Batch-resource rename; the path differs from the free-video rename.
     */
    @PUT("v2/batches/resources/{id}/name")
    fun renameBatchResource(@Header("x-access-token") token: String?, @Path("id") id: Int, @Body params: JsonObject): Observable<JsonObject>

    /**
     * The body carries the isActive flag.
     */
    @PUT("v2/videos/{id}/active")
    fun setVideoActive(@Header("x-access-token") token: String?, @Path("id") id: Int, @Body params: JsonObject): Observable<JsonObject>

    /**
     * Deletes by id alone, with no body.
     */
    @DELETE("v2/videos/{id}")
    fun deleteVideo(@Header("x-access-token") token: String?, @Path("id") id: Int): Observable<JsonObject>

    /**
     * deleteContents becomes a query, e.g. v2/free/folders/5?deleteContents=true.
     */
    @DELETE("v2/free/folders/{id}")
    fun deleteFreeFolder(@Header("x-access-token") token: String?, @Path("id") id: Int, @Query("deleteContents") deleteContents: Boolean): Observable<JsonObject>

    /**
     * Batch folders take no deleteContents flag.
     */
    @DELETE("v2/batches/folders/{id}")
    fun deleteBatchFolder(@Header("x-access-token") token: String?, @Path("id") id: Int): Observable<JsonObject>

    /**
     * The title, url, folder id and batch id travel in the JSON body.
     */
    @POST("v2/videos")
    fun addVideo(@Header("x-access-token") token: String?, @Body params: JsonObject): Observable<JsonObject>

    /**
     * POST with no body; the id in the path is all that is sent.
     */
    @POST("v2/videos/{id}/share")
    fun markVideoShared(@Header("x-access-token") token: String?, @Path("id") id: Int): Observable<JsonObject>

    /**
     * Returns raw JSON for one video.
     */
    @GET("v2/videos/{id}")
    fun getVideo(@Header("x-access-token") token: String?, @Path("id") id: Int): Observable<JsonObject>

    // ---- live session ----
    @POST("v2/live/existing")
    fun getExistingSession(@Header("x-access-token") token: String?, @Body body: JsonObject): Observable<GetExistingSessionResponseModel>

    /**
     * Creates a session from the caller's body.
     */
    @POST("v2/live/create")
    fun createSession(@Header("x-access-token") token: String?, @Body body: JsonObject): Observable<CreateOVLiveSessionResponseModel>

    /**
     * A null isAgora is left out of the query.
     */
    @GET("v2/live/{id}")
    fun getSessionDetails(@Header("x-access-token") token: String?, @Path("id") liveSessionId: Int,
                          @Query("isAgora") isAgora: Int?): Observable<GetExistingSessionResponseModel>

    /**
     * Starts the session named by the id in the path.
     */
    @POST("v2/live/{id}/start")
    fun startLiveSession(@Header("x-access-token") token: String?, @Path("id") liveSessionId: Int,
                         @Body body: JsonObject): Observable<CreateOVLiveSessionResponseModel>

    /**
     * A null isFromTeacher is left out of the query.
     */
    @POST("v2/live/{id}/end")
    fun endLiveClass(@Header("x-access-token") token: String?, @Path("id") liveSessionId: Int,
                     @Query("isFromTeacher") isFromTeacher: Int?, @Body body: JsonObject): Observable<EndLiveClassResponseModel>

    /**
     * Join request with a caller-built body.
     */
    @POST("v2/live/join")
    fun joinHmsSession(@Header("x-access-token") token: String?, @Body body: JsonObject): Observable<JoinHMSSessionResponseModel>

    /**
     * As a suspend method returning Response, a non-2xx answer comes back as a Response rather
     * than an exception; network failures still throw.
     */
    @POST("v2/live/stream-url")
    suspend fun getHmsStreamUrl(@Header("x-access-token") token: String?, @Body body: JsonObject): Response<HmsStreamUrlResponse>
}
