/*
 * Runs SearchActivity, the app's launcher, under Robolectric over small film and series caches
 * written to filesDir before launch. Each test types queries and reads the rows of the results
 * RecyclerView. The tests cover case-insensitive, trimmed matching with films listed before
 * series, the empty message, the search key searching at once, the extras handed to the player and
 * series screens, the parental PIN gate on adult titles, and back closing the screen.
 */
package com.example.unitv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.unitv.activities.SeriesDetalheActivity
import com.example.unitv.activities.VodPlayerActivity
import com.example.unitv.fragments.SearchActivity
import com.example.unitv.models.Series
import com.example.unitv.utils.PinProtector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    private lateinit var activity: SearchActivity

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Written before the activity is built so that its cache load finds them; the last film
        // has a null name and no extension, and "Hot XXX" carries an adult marker.
        File(app.filesDir, "vod_streams.json").writeText(
            """[{"name":"Matrix","streamId":7,"containerExtension":"mp4"},
               {"name":"Matrix Reloaded","streamId":8,"containerExtension":"mkv"},
               {"name":"Hot XXX","streamId":9,"containerExtension":"mp4"},
               {"name":null,"streamId":10}]"""
        )
        File(app.filesDir, "series.json").writeText("""[{"name":"Matrix Series"},{"name":"Dark"}]""")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Fails early if the manifest's launcher is not SearchActivity.
        assertEquals(SearchActivity::class.java.name, launch.component!!.className)
        activity = Robolectric.buildActivity(SearchActivity::class.java, launch).setup().get()
    }

    private fun view(id: Int) = activity.findViewById<View>(id)

    /** Types the query and waits out the 300 ms debounce. */
    private fun type(query: String) {
        (view(R.id.inputSearch) as EditText).setText(query)
        // A real sleep well past the debounce, after which idling the main looper runs whatever
        // had been posted to it by then.
        Thread.sleep(800)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rows(): List<TextView> {
        val rv = view(R.id.rvSearchResult) as RecyclerView
        rv.measure(0, 0)
        // A layout 1000 px wide and 2000 px tall gives every row room on screen; an off-screen
        // position would have no holder, and the !! would fail.
        rv.layout(0, 0, 1000, 2000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView as TextView }
    }

    /**
     * first throws when no row carries exactly that text.
     */
    private fun click(name: String) = rows().first { it.text == name }.performClick()

    @Test
    fun typingListsMatchingFilmsThenSeriesUnderTheirHeaders() {
        // Spaces and upper case in the query still match, and the film with a null name is not
        // listed.
        type(" MATRIX ")
        assertEquals(
            listOf("Filmes", "Matrix", "Matrix Reloaded", "Séries", "Matrix Series"),
            rows().map { it.text.toString() }
        )
        assertEquals(View.VISIBLE, view(R.id.rvSearchResult).visibility)
        assertEquals(View.GONE, view(R.id.tvEmpty).visibility)
        // A new query replaces the list, and a section with no match gets no header.
        type("dark")
        assertEquals(listOf("Séries", "Dark"), rows().map { it.text.toString() })
    }

    @Test
    fun noMatchShowsTheEmptyMessageAndABlankQueryListsNothing() {
        type("zzz")
        assertEquals(View.VISIBLE, view(R.id.tvEmpty).visibility)
        // With no match, the empty message replaces the list.
        assertEquals(View.GONE, view(R.id.rvSearchResult).visibility)
        type("   ")
        assertEquals(View.GONE, view(R.id.tvEmpty).visibility)
        // A blank query clears the list without showing the empty message.
        assertTrue(rows().isEmpty())
    }

    @Test
    fun theSearchKeySearchesAtOnce() {
        val input = view(R.id.inputSearch) as EditText
        input.setText("xxx")
        // There is no wait here, because the search key bypasses the debounce.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("Filmes", "Hot XXX"), rows().map { it.text.toString() })
    }

    @Test
    fun aFilmOpensThePlayerWithItsNameIdAndExtension() {
        type("reloaded")
        click("Matrix Reloaded")
        // nextStartedActivity consumes the intent, so each read sees only what the latest click
        // started.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(VodPlayerActivity::class.java.name, started.component!!.className)
        assertEquals("Matrix Reloaded", started.getStringExtra("extra_vod_name"))
        assertEquals(8, started.getIntExtra("extra_vod_id", 0))
        assertEquals("mkv", started.getStringExtra("extra_vod_ext"))
    }

    private fun answerPin(pin: String?) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The PIN field is the view set into the dialog, reached as the first child of the
        // AppCompat custom panel.
        val input = (dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!).getChildAt(0) as EditText
        input.setText(pin ?: "")
        // null presses Cancel; any other value is typed and then confirmed with OK.
        dialog.getButton(if (pin == null) AlertDialog.BUTTON_NEGATIVE else AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anAdultFilmOpensOnlyAfterTheParentalPin() {
        type("xxx")
        click("Hot XXX")
        // A wrong PIN starts nothing.
        answerPin("1234")
        assertNull(shadowOf(activity).nextStartedActivity)
        click("Hot XXX")
        // Cancelling also starts nothing.
        answerPin(null)
        assertNull(shadowOf(activity).nextStartedActivity)
        click("Hot XXX")
        answerPin("0000")
        // Only the parental PIN opens the player, here with film id 9.
        assertEquals(9, shadowOf(activity).nextStartedActivity.getIntExtra("extra_vod_id", 0))
    }

    @Test
    fun adultTitlesAreMarkedByAdultXxxOrPlus18InAnyCase() {
        assertTrue(listOf("ADULT night", "Filme +18", "xXx").all { PinProtector.canalEhAdulto(it) })
        // "18" without the plus sign is not a marker, and a null name is never adult.
        assertFalse(PinProtector.canalEhAdulto("Matrix 18"))
        assertFalse(PinProtector.canalEhAdulto(null))
    }

    @Test
    fun aSeriesOpensItsDetailScreen() {
        type("dark")
        click("Dark")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SeriesDetalheActivity::class.java.name, started.component!!.className)
        // Series is a data class, so the Serializable extra equals a fresh Series with the same
        // name.
        assertEquals(Series("Dark"), started.getSerializableExtra("serie"))
    }

    @Test
    fun backClosesTheScreen() {
        activity.onBackPressedDispatcher.onBackPressed()
        // Back through the dispatcher finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
