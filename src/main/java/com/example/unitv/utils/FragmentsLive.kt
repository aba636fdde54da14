/*
 * Tells whether a string equals a fixed value kept as hex, decoding that value two hex digits per
 * character on every call.
 */
package com.example.unitv.utils

object FragmentsLive {
    private const val encodedBaseUrl = "68747470733A2F2F69626170702E78797A2F756E692F756E692F"

    private fun hexToString(hex: String): String {
        val sb = StringBuilder()
        for (i in 0 until hex.length step 2) {
            val hexPair = hex.substring(i, i + 2)
            // Each pair is read base 16, so "41" becomes 65, which is 'A'.
            sb.append(hexPair.toInt(16).toChar())
        }
        return sb.toString()
    }

    fun isDefaultBaseUrl(v: String): Boolean {
        return v == hexToString(encodedBaseUrl)
    }
}
