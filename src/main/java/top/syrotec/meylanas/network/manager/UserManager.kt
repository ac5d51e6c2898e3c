/*
 * Stores the login state in a multi-process MMKV storage named USER. The storage is opened lazily,
 * so the MMKV setup in AngApplication must already have run.
 */
package top.syrotec.meylanas.network.manager

import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import top.syrotec.meylanas.network.res.BaseRes
import top.syrotec.meylanas.network.res.UserConfigData
import top.syrotec.meylanas.network.res.UserInfoData

/** The logged-in user, kept in MMKV. */
object UserManager {
    private val storage by lazy { MMKV.mmkvWithID("USER", MMKV.MULTI_PROCESS_MODE) }

    /**
     * An address that was never saved reads as the empty string.
     */
    val email: String get() = storage.decodeString("EMAIL", "")!!
    val password: String get() = storage.decodeString("PASSWORD", "")!!

    /** Sent as the Authorization header of the user's requests. */
    val token: String? get() = storage.decodeString("TOKEN")
    /**
     * Null until saveUserConfig has run, because Gson returns null for a null JSON string.
     */
    val userConfig: UserConfigData?
        get() = Gson().fromJson(storage.decodeString("USER_CONFIG"), UserConfigData::class.java)

    fun setEmail(email: String) {
        storage.encode("EMAIL", email)
    }

    fun saveEmail(email: String) = setEmail(email)

    fun setPassword(pwd: String) {
        storage.encode("PASSWORD", pwd)
    }

    fun setUserId(id: Int) {
        storage.encode("USER_ID", id)
    }

    fun saveUser(res: BaseRes<UserInfoData>) {
        // Of the user info, only the token is kept.
        storage.encode("TOKEN", res.data.token)
    }

    fun saveUserConfig(res: BaseRes<UserConfigData>) {
        // The config is stored as JSON and parsed again on every read of userConfig.
        storage.encode("USER_CONFIG", Gson().toJson(res.data))
    }
}
