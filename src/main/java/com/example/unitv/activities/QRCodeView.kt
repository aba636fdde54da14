package com.example.unitv.activities

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import u2bcu2bdu2bdu2c8u2ceu640.u2c6ufe76u2cfu5d9ufe76u2d1.u1427u640u1427u674u1d35u2c8.u2beu1d54u2bbu2bcu2ceu2ce.uff9eu2cfu2bdu1d54u2bbu1d54.u2ceu1d35u1d54u2ceu1d35u2c6.u640u640u2bcuff9eufe73u640 as ScKit

/**
 * Image view that loads its image from a fixed URL through Glide as soon as it is constructed.
 */
class QRCodeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private val qrUrl = ScKit.ᵎˎˆʽᐧˉᐧⁱˎﹶˑˋʿיᵔʻʿʽᐧ("ScKit-e38f2a26ebb9da4d459d1b5bee91a2b2ec8d71e9d69d6398df57b9ff3344c7183d0e9bb6d8898c17ed881b1a4faec646", "ScKit-f2c41b1cddc7f6c0")

    init {
        loadQRCode()
    }

    /**
     * Glide.with(context) ties the request to that context's lifecycle.
     */
    private fun loadQRCode() {
        Glide.with(context)
            .load(qrUrl)
            .into(this)
    }
}
