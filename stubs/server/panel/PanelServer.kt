// Stand-in for the app's backend panel: an in-memory HTTP server on 127.0.0.1 that the tests and the
// start command run in-process. It keeps device and e-mail users, e-mail codes (printed when it
// "sends" one), invite codes and commissions, serves the subscription of [servers] (share links),
// notices and update info, and answers DNS-over-HTTPS JSON queries from this machine's resolver.
package panel

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.*
import java.time.LocalDate
import java.util.*
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class PanelServer(private val servers: List<String>) {
    class User(val id: Int, val email: String, var password: String?) {
        val token = UUID.randomUUID().toString()
        val expiredAt = LocalDate.now().plusDays(30).toString()
        var balance = 0
        var commission = 0
        val inviteCodes = mutableListOf<String>()
        val commissionLogs = mutableListOf<String>()
    }

    private class Refused(val status: Int, message: String) : Exception(message)

    private val users = mutableListOf<User>()
    private val deviceUsers = mutableMapOf<String, User>()
    /** The last code "sent" to each e-mail address. */
    val emailCodes = ConcurrentHashMap<String, String>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { handle(it) }
        http.start()
    }

    private fun handle(exchange: HttpExchange) {
        val params = params(exchange.requestURI.rawQuery) + params(exchange.requestBody.readBytes().decodeToString())
        val user = users.find { it.token == exchange.requestHeaders.getFirst("Authorization") }
        val (status, body) = try {
            200 to route(exchange.requestURI.path, params, user)
        } catch (e: Refused) {
            e.status to mapOf("message" to e.message)
        }
        val bytes = (body as? String ?: Gson().toJson(body)).toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun params(query: String?) = query.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun Map<String, String>.need(name: String) = this[name]?.takeIf { it.isNotBlank() } ?: throw Refused(422, "缺少 $name")

    private fun data(data: Any?) = mapOf("data" to data)

    private fun userInfo(user: User) = data(
        mapOf("id" to user.id, "email" to user.email, "token" to user.token,
            "balance" to user.balance, "commission_balance" to user.commission)
    )

    private var lastId = 0

    private fun newUser(email: String?, password: String?) =
        (++lastId).let { User(it, email ?: "device$it@device.local", password) }.also { users += it }

    private fun account(params: Map<String, String>) =
        users.find { it.email == params["email"] && it.password != null && it.password == params["password"] }
            ?: throw Refused(500, "邮箱或密码错误")

    private fun checkEmailCode(params: Map<String, String>) {
        if (emailCodes.remove(params.need("email")) != params.need("email_code")) throw Refused(422, "邮箱验证码错误")
    }

    private fun route(path: String, params: Map<String, String>, user: User?): Any {
        val me by lazy { user ?: throw Refused(401, "未登录或登录已过期") }
        return when (path) {
            "/api/device_login" -> userInfo(deviceUsers.getOrPut(params.need("device_id")) { newUser(null, null) })
            "/api/login" -> userInfo(account(params))
            "/api/del_user" -> data(users.remove(account(params)))
            "/api/site_config" -> data(mapOf("is_email_verify" to true))
            "/api/send_email_verify" -> {
                val code = Random.nextInt(100000, 1000000).toString()
                emailCodes[params.need("email")] = code
                println("[panel] e-mail code for ${params["email"]}: $code")
                data(true)
            }
            "/api/register" -> {
                val email = params.need("email")
                if (users.any { it.email == email }) throw Refused(422, "邮箱已被注册")
                if (params.need("password") != params["password_sure"]) throw Refused(422, "两次输入的密码不一致")
                val inviteCode = params["invite_code"].orEmpty()
                val inviter = users.find { inviteCode in it.inviteCodes }
                if (inviteCode.isNotEmpty() && inviter == null) throw Refused(422, "邀请码无效")
                checkEmailCode(params)
                newUser(email, params["password"])
                inviter?.apply {
                    commission += 10
                    commissionLogs += "$email 注册 +10"
                }
                data(true)
            }
            "/api/forget" -> {
                val account = users.find { it.email == params["email"] && it.password != null } ?: throw Refused(422, "邮箱未注册")
                checkEmailCode(params)
                account.password = params.need("password")
                data(true)
            }
            "/api/user/info" -> userInfo(me)
            "/api/user/config" -> data(mapOf("plan" to if (me.password == null) "试用套餐" else "标准套餐", "expired_at" to me.expiredAt))
            "/api/user/subscribe" -> data(mapOf("subscribe_url" to "${url}sub/${me.token}"))
            "/api/notice" -> data(listOf("欢迎使用，${me.email}"))
            "/api/invite/details" -> data(me.commissionLogs)
            "/api/invite/fetch" -> data(mapOf("codes" to me.inviteCodes))
            "/api/invite/save" -> data(me.inviteCodes.add(UUID.randomUUID().toString().take(8)))
            "/api/user/transfer" -> {
                val amount = params.need("transfer_amount").toInt()
                if (amount <= 0 || amount > me.commission) throw Refused(422, "划转金额超出佣金余额")
                me.commission -= amount
                me.balance += amount
                data(true)
            }
            "/api/user/withdraw" -> {
                listOf("withdraw_account", "withdraw_method").forEach { params.need(it) }
                if (me.commission <= 0) throw Refused(422, "没有可提现的佣金")
                me.commission = 0
                data(true)
            }
            "/app/update.json" -> mapOf("version" to "1.0.1", "url" to "${url}app/latest.apk")
            "/dns-query" -> mapOf("Answer" to InetAddress.getAllByName(params.need("name")).filterIsInstance<Inet4Address>()
                .map { mapOf("name" to params["name"], "type" to 1, "data" to it.hostAddress) })
            else -> {
                if (users.none { path == "/sub/${it.token}" }) throw Refused(404, "没有 $path")
                Base64.getEncoder().encodeToString(servers.joinToString("\n").toByteArray())
            }
        }
    }
}
