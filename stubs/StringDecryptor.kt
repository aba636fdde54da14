// Stand-in for the string-protection runtime that the app was built with, which no registry
// serves. It decodes nothing: a protected string comes back unchanged unless a test has set a
// value for it.
package stringkit.protect.runtime.core.cipher.support

object StringDecryptor {
    /** Values that tests set for protected strings, such as the loopback URL of a test server. */
    val testValues = HashMap<String, String>()

    fun decrypt(data: String, key: String): String = testValues[data] ?: data
}
