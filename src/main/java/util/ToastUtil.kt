/*
 * Forwards plain and error toasts to ToastUtils, which shows them short and long.
 */
package util

import android.content.Context
import utils.ToastUtils

object ToastUtil {
    fun showToast(context: Context, msg: CharSequence) = ToastUtils.show(context, msg)

    fun showErrorToast(context: Context, msg: CharSequence) = ToastUtils.showError(context, msg)
}
