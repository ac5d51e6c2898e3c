/*
 * Gson answer types. Property names match the JSON keys, so the snake_case names must stay as they
 * are.
 */
package top.syrotec.meylanas.network.res

import com.google.gson.annotations.SerializedName

/**
 * The wrapper that most panel endpoints return, with the payload under "data".
 */
data class BaseRes<T>(val data: T)

data class ErrorRes(val message: String)

data class UserInfoData(val id: Int, val email: String, val token: String, val balance: Int, val commission_balance: Int)

data class UserConfigData(val plan: String, val expired_at: String)

data class ConfigData(val is_email_verify: Boolean)

data class SubscribeData(val subscribe_url: String)

data class UpdateApp(val version: String, val url: String)

data class InviteDetails(val data: List<Any?>)

data class InviteFetchData(val codes: List<String>)

/** A DNS-over-HTTPS JSON answer. */
data class DnsRes(@SerializedName("Answer") val answer: List<Any?>)
