/*
 * Loads an image from a fixed URL into this view through Glide as soon as the view is constructed,
 * with no local caching or fallback of its own.
 */
package com.example.unitv.activities

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import stringkit.protect.runtime.core.cipher.support.StringDecryptor

class QRCodeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private val qrUrl = StringDecryptor.decrypt("ScKit-e38f2a26ebb9da4d459d1b5bee91a2b2ec8d71e9d69d6398df57b9ff3344c7183d0e9bb6d8898c17ed881b1a4faec646", "ScKit-f2c41b1cddc7f6c0")

    init {
        loadQRCode()
    }

    /**
     * Glide fetches and decodes off the main thread.
     */
    private fun loadQRCode() {
        Glide.with(context)
            .load(qrUrl)
            .into(this)
    }
}
