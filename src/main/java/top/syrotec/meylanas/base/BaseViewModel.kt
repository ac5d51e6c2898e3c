/*
 * Gives view models a shared error LiveData and empty hooks that subclasses may override.
 */
package top.syrotec.meylanas.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import retrofit2.HttpException

open class BaseViewModel : ViewModel() {
    /** The last failed request, set by launchRequest. */
    val httpError = MutableLiveData<HttpException>()

    fun getErrorLiveData() = httpError

    open fun start() {}

    open fun initData() {}

    open fun onInit() {}
}
