package com.example.unitv.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.unitv.models.Series

/** The series screen that the search opens; shows the series it is handed as its title. */
class SeriesDetalheActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = (intent.getSerializableExtra("serie") as? Series)?.name
    }
}
