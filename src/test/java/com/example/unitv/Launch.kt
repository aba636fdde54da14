package com.example.unitv

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The start command of the README, not a test: starts the app's launcher activity under
 * Robolectric over the cache files in the folder -Dcache, types -Dquery, presses the search key
 * and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        File(System.getProperty("cache")).listFiles()?.forEach { it.copyTo(File(app.filesDir, it.name), true) }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        val input = activity.findViewById<EditText>(R.id.inputSearch)
        input.setText(System.getProperty("query"))
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        println("${activity.javaClass.simpleName}: ${input.hint} [${input.text}]")
        val list = activity.findViewById<RecyclerView>(R.id.rvSearchResult)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 100_000)
        for (i in 0 until list.adapter!!.itemCount) {
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView as TextView
            println((if (list.adapter!!.getItemViewType(i) == 0) "" else "  ") + row.text)
        }
        val empty = activity.findViewById<TextView>(R.id.tvEmpty)
        if (empty.visibility == View.VISIBLE) println(empty.text)
    }
}
