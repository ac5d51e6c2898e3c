/*
 * Helpers around view-model requests, the loading dialog and account input. launchRequest runs a
 * block on viewModelScope, so it stops when the view model is cleared. An HttpException, which
 * Retrofit throws for a non-2xx answer, goes into httpError, and screens observe that with
 * showServerError. Any other exception is only logged.
 */
package top.syrotec.meylanas.base.ext

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException
import top.syrotec.meylanas.R
import top.syrotec.meylanas.base.BaseViewModel
import top.syrotec.meylanas.network.res.ErrorRes
import utils.EmailValidator
import utils.ToastUtils

/**
 * Runs [block] in the view model scope; a failed request (HttpException) goes to httpError, and
 * no exception escapes.
 */
fun BaseViewModel.launchRequest(block: suspend CoroutineScope.() -> Unit) {
    viewModelScope.launch {
        try {
            block()
        } catch (e: HttpException) {
            // viewModelScope runs on the main thread, so setting the value directly is allowed
            // here.
            httpError.value = e
        } catch (e: Exception) {
            Log.w("launchRequest", e)
        }
    }
}

/** Hands the response to [successBlock] inside a new coroutine scope. */
suspend fun <T> BaseViewModel.handleResponse(res: T, successBlock: suspend CoroutineScope.(T) -> Unit = {}) {
    // coroutineScope returns only after every coroutine started inside successBlock has finished.
    coroutineScope {
        successBlock(res)
    }
}

/**
 * Holds at most one dialog; showing another closes the current one first, and dismissing when none
 * is shown does nothing.
 */
object LoadingUtils {
    private var dialog: ProgressDialog? = null

    fun showLoading(context: Context, text: String) {
        dismissLoading()
        dialog = ProgressDialog.show(context, null, text)
    }

    fun dismissLoading() {
        dialog?.dismiss()
        dialog = null
    }
}

fun Activity.showLoading(text: String) = LoadingUtils.showLoading(this, text)

fun Activity.hideLoading() = LoadingUtils.dismissLoading()

/** The input checks of the account screens: one message, the password first. */
fun Context.checkAccount(email: String, pwd: String): Boolean {
    // Exactly one message is shown. Example: "abc" with a bad address gives only the password
    // message, because the length is tested first.
    val error = if (pwd.length < 8) "密码最少8位" else if (!EmailValidator.isValidEmail(email)) "邮箱格式不正确" else return true
    ToastUtils.show(this, error)
    return false
}

/** Shows the server's message of a failed request. */
fun Context.showServerError(e: HttpException) {
    // The error body is read into a string and parsed as ErrorRes. With no body or no message, the
    // string resource is shown.
    val res = e.response()?.errorBody()?.string()?.let { Gson().fromJson(it, ErrorRes::class.java) }
    ToastUtils.showError(this, res?.message ?: getString(R.string.response_error))
}
