package com.example.unitv.utils

import android.app.Activity
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/** Parental control: adult titles open only after the parental PIN is typed. */
object PinProtector {
    private const val PARENTAL_PIN = "0000"
    private val ADULT_MARKERS = listOf("adult", "xxx", "+18")

    fun canalEhAdulto(name: String?): Boolean {
        val lower = name?.lowercase() ?: return false
        return ADULT_MARKERS.any { lower.contains(it) }
    }

    /** Asks for the PIN; onResult gets true only when the typed PIN is the parental one. */
    fun solicitarPin(activity: Activity, onResult: (Boolean) -> Unit) {
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        AlertDialog.Builder(activity)
            .setTitle("Conteúdo adulto")
            .setMessage("Digite o PIN")
            .setView(input)
            .setPositiveButton("OK") { _, _ -> onResult(input.text.toString() == PARENTAL_PIN) }
            .setNegativeButton("Cancelar") { _, _ -> onResult(false) }
            .show()
    }
}
