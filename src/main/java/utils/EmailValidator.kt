/*
 * Accepts an address only when the whole string matches Android's EMAIL_ADDRESS pattern.
 */
package utils

import android.util.Patterns

object EmailValidator {
    fun isValidEmail(email: String) = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
