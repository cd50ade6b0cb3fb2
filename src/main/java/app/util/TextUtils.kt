/*
 * Returns true only for text that is neither null nor of length zero; text of only spaces counts
 * as not empty.
 */
package app.util

object TextUtils {
    @JvmStatic
    fun isNotEmpty(text: CharSequence?): Boolean = !text.isNullOrEmpty()
}
