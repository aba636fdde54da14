package com.example.unitv.models

/** A film of the cached VOD list. */
data class VodStream(
    val name: String?,
    val streamId: Int,
    val containerExtension: String?
)
