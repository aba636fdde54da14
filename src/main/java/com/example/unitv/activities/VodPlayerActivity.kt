package com.example.unitv.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The player screen that the search opens; shows the film it is handed as its title. */
class VodPlayerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("extra_vod_name")
    }
}
