/*
 * Checks an e-mail address by delegating to EmailValidator's pattern match.
 */
package util

import utils.EmailValidator

object ValidatorUtil {
    fun isEmail(email: String) = EmailValidator.isValidEmail(email)
}
