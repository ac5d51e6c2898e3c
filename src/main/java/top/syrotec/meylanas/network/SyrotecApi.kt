/*
 * Retrofit API with Gson conversion for the panel, the update file and DNS lookups. SyrotecApi
 * forwards every call to one service built for the panel when the object is first used. isUpdate
 * and getUrl instead build a new service for each call, using the base most recently given to
 * setBaseUrl. The system property, when set, replaces the base of both.
 */
package top.syrotec.meylanas.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.*
import top.syrotec.meylanas.network.res.*

const val PANEL_URL = "https://panel.app.example/"

/** When set, this JVM system property replaces every base URL (panel, update and DNS). */
const val SERVER_PROPERTY = "meylanas.server"

/**
 * Header name for the user's token, which is sent exactly as stored. Retrofit leaves out a header
 * whose value is null.
 */
private const val AUTH = "Authorization"

/**
 * Each call suspends. A non-2xx answer throws HttpException, which launchRequest turns into
 * httpError.
 */
interface ApiService {
    @FormUrlEncoded @POST("api/device_login")
    suspend fun deviceLogin(@Field("device_id") deviceId: String): BaseRes<UserInfoData>

    @FormUrlEncoded @POST("api/login")
    suspend fun login(@Field("email") email: String, @Field("password") pwd: String): BaseRes<UserInfoData>

    @FormUrlEncoded @POST("api/del_user")
    suspend fun delUser(@Field("email") email: String, @Field("password") pwd: String): BaseRes<Boolean>

    @GET("api/site_config")
    suspend fun getNetConfig(): BaseRes<ConfigData>

    @FormUrlEncoded @POST("api/send_email_verify")
    suspend fun sendEmailVerify(@Field("email") email: String): BaseRes<Boolean>

    @FormUrlEncoded @POST("api/register")
    suspend fun register(
        @Field("email") email: String,
        @Field("password") pwd: String,
        @Field("password_sure") pwdSure: String,
        @Field("invite_code") invitecode: String,
        @Field("email_code") emailcode: String,
        @Field("device_id") deviceId: String
    ): BaseRes<Boolean>

    @FormUrlEncoded @POST("api/forget")
    suspend fun forgetPassword(
        @Field("email") email: String,
        @Field("email_code") emailcode: String,
        @Field("password") pwd: String
    ): BaseRes<Boolean>

    @GET("api/user/info")
    suspend fun getUser(@Header(AUTH) authorization: String?): BaseRes<UserInfoData>

    @GET("api/user/config")
    suspend fun getUserConfig(@Header(AUTH) authorization: String?): BaseRes<UserConfigData>

    @GET("api/user/subscribe")
    suspend fun getUserSubscribe(@Header(AUTH) authorization: String?): BaseRes<SubscribeData>

    /**
     * The notices are kept as raw Gson values, so their shape is up to the caller.
     */
    @GET("api/notice")
    suspend fun getNotice(@Header(AUTH) authorization: String?): BaseRes<List<Any?>>

    /**
     * Unlike most calls, this answer is not wrapped in BaseRes, although InviteDetails has its own
     * data list.
     */
    @GET("api/invite/details")
    suspend fun getInviteDetails(@Header(AUTH) authorization: String?): InviteDetails

    @GET("api/invite/fetch")
    suspend fun getInviteFetch(@Header(AUTH) authorization: String?): BaseRes<InviteFetchData>

    @POST("api/invite/save")
    suspend fun getInviteSave(@Header(AUTH) authorization: String?): BaseRes<Boolean>

    @FormUrlEncoded @POST("api/user/transfer")
    suspend fun userTransfer(
        @Header(AUTH) authorization: String?,
        @Field("transfer_amount") transferamount: Int
    ): BaseRes<Boolean>

    @FormUrlEncoded @POST("api/user/withdraw")
    suspend fun userWithdraw(
        @Header(AUTH) authorization: String?,
        @Field("withdraw_account") withdrawaccount: String,
        @Field("withdraw_method") withdrawmethod: String
    ): BaseRes<Boolean>

    /**
     * The relative path is resolved against the current base, not the panel.
     */
    @GET("app/update.json")
    suspend fun isUpdate(): UpdateApp

    /** A DNS-over-HTTPS JSON query for the A records of [name]. */
    @Headers("Accept: application/dns-json")
    @GET("dns-query?type=A")
    suspend fun getUrl(@Query("name") name: String): DnsRes
}

/** [url], or the local server that [SERVER_PROPERTY] names. */
fun baseUrl(url: String): String = System.getProperty(SERVER_PROPERTY) ?: url

/**
 * Each call builds a new Retrofit instance. The URL must end with a slash, because Retrofit's
 * baseUrl rejects one whose path does not.
 */
private fun create(url: String): ApiService = Retrofit.Builder()
    .baseUrl(baseUrl(url))
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(ApiService::class.java)

/** Panel calls go to the panel; isUpdate and getUrl go to the base that setBaseUrl set last. */
object SyrotecApi : ApiService by create(PANEL_URL) {
    // Until setBaseUrl is called, isUpdate and getUrl use the panel base as well.
    private var baseUrl = PANEL_URL

    fun setBaseUrl(url: String) {
        // Takes effect on the next isUpdate or getUrl call. Panel calls keep the delegate made
        // when the object was first used.
        baseUrl = url
    }

    // The system property is checked again here on every call. For panel calls it is read only
    // once, when the delegate is built.
    override suspend fun isUpdate() = create(baseUrl).isUpdate()

    override suspend fun getUrl(name: String) = create(baseUrl).getUrl(name)
}

/** The same API under the name the register screen uses. */
typealias ApiRepository = SyrotecApi
