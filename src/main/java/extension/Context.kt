/*
 * Shows a short toast with the text of a string resource.
 */
package extension

import android.content.Context
import utils.ToastUtils

fun Context.toast(resId: Int) = ToastUtils.show(this, getString(resId))
