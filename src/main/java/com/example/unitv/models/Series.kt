package com.example.unitv.models

import java.io.Serializable

/** A series of the cached list; Serializable so that it travels in an Intent. */
data class Series(
    val name: String?
) : Serializable
