/*
 * Searches the movie and series catalogue held in CacheManager, and opens the chosen title. Both
 * lists are read once at creation. They are then filtered again after each edit, following a 300
 * ms debounce, or at once when the search IME action or Enter is used. Matches are combined into
 * one list, with a "Filmes" or "Séries" header row in front of each group that is not empty. The
 * grid gives each header a full row. A tap on a movie opens the VOD player, behind a PIN when
 * PinProtector.canalEhAdulto flags its name. A tap on a series opens the series detail activity.
 */
package com.example.unitv.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.unitv.R
import com.example.unitv.activities.SeriesDetalheActivity
import com.example.unitv.activities.VodPlayerActivity
import com.example.unitv.adapters.HeaderItem
import com.example.unitv.adapters.SearchAdapter
import com.example.unitv.models.Series
import com.example.unitv.models.VodStream
import com.example.unitv.utils.CacheManager
import com.example.unitv.utils.PinProtector

import java.util.Locale
import java.util.Timer
import kotlin.concurrent.timerTask

class SearchActivity : AppCompatActivity() {

    private lateinit var inputSearch: EditText
    private lateinit var rvSearchResult: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var searchAdapter: SearchAdapter

    /**
     * Assigned only in loadAllContentFromCache, so searches only see the cache contents from when
     * the activity was created.
     */
    private var allFilmes: List<VodStream> = emptyList()
    private var allSeries: List<Series> = emptyList()

    /**
     * Holds the single pending delayed search. It is replaced on every edit and cancelled in
     * onDestroy.
     */
    private var debounceTimer: Timer? = null
    private val debounceMs = 300L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        inputSearch = findViewById(R.id.inputSearch)
        rvSearchResult = findViewById(R.id.rvSearchResult)
        tvEmpty = findViewById(R.id.tvEmpty)

        setupRecyclerView()
        loadAllContentFromCache()
        setupSearchListeners()

        inputSearch.requestFocus()

        // Listener para quando o backstack mudar (volta do fragmento de detalhes)
        supportFragmentManager.addOnBackStackChangedListener {
            // Search views are restored only once the last fragment has been popped. With zero
            // adapter items the empty text is shown, even when the query is blank.
            if (supportFragmentManager.backStackEntryCount == 0) {
                findViewById<View>(R.id.fragment_container)?.visibility = View.GONE
                rvSearchResult.visibility = View.VISIBLE
                tvEmpty.visibility = if (searchAdapter.itemCount == 0) View.VISIBLE else View.GONE
                inputSearch.visibility = View.VISIBLE
            }
        }

        // Voltar: desempilha o fragmento ou fecha a activity
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first unwinds any fragments, and only closes the activity when the back
                // stack is empty.
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                } else {
                    finish()
                }
            }
        })
    }

    private fun showExitConfirmation() {
        AlertDialog.Builder(this)
            .setTitle("Sair")
            .setMessage("Tem certeza que deseja sair do aplicativo?")
            .setPositiveButton("Sim") { _, _ -> finishAffinity() }
            .setNegativeButton("Não") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Configura o adapter da busca.
     */
    private fun setupRecyclerView() {
        searchAdapter = SearchAdapter(
            emptyList(),
            { filme ->
                Log.d("SearchActivity", "Clique no filme: ${filme.name}")
                // The player opens only when the PIN callback reports ok, so a refused or
                // cancelled PIN does nothing.
                if (PinProtector.canalEhAdulto(filme.name)) {
                    PinProtector.solicitarPin(this) { ok -> if (ok) openVodPlayer(filme) }
                } else {
                    openVodPlayer(filme)
                }
            },
            { serie ->
                Log.d("SearchActivity", "Clique na série: ${serie.name}")
                navigateToSeriesDetalhe(serie)
            }
        )

        val numberOfColumns = 4
        val layoutManager = GridLayoutManager(this, numberOfColumns).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // View type 0 is treated as a header and spans all 4 columns. For example, a
                    // header and 6 movies take three rows: the header, then 4 movies, then 2
                    // movies.
                    return if (searchAdapter.getItemViewType(position) == 0) numberOfColumns else 1
                }
            }
        }

        rvSearchResult.layoutManager = layoutManager
        rvSearchResult.adapter = searchAdapter
    }

    private fun loadAllContentFromCache() {
        // A null from the cache becomes an empty list, so the search just finds nothing.
        allFilmes = CacheManager.loadVodStreams(this) ?: emptyList()
        allSeries = CacheManager.loadSeries(this) ?: emptyList()
        Log.d("SearchActivity", "Cache carregado: filmes=${allFilmes.size}, séries=${allSeries.size}")
        // An empty query yields an empty adapter, a hidden grid and hidden empty text, so the
        // screen starts blank.
        updateSearchResults("")
    }

    private fun setupSearchListeners() {
        // This path searches immediately. It does not cancel a pending debounce task, which may
        // later run the same query again.
        inputSearch.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            ) {
                updateSearchResults(inputSearch.text?.toString() ?: "")
                hideKeyboard()
                true
            } else {
                false
            }
        }

        inputSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Cancelling the previous timer means only the last edit within 300 ms triggers a
                // search. Typing "abc" quickly gives one search for "abc" instead of three.
                debounceTimer?.cancel()
                debounceTimer = Timer()
                debounceTimer?.schedule(timerTask {
                    // O Timer roda fora da UI thread
                    runOnUiThread { updateSearchResults(s?.toString() ?: "") }
                }, debounceMs)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun updateSearchResults(query: String) {
        // Trimmed and lowercased with the same locale used on names. For example, "  Matrix "
        // becomes "matrix" and matches "The Matrix Reloaded" as a case-insensitive substring.
        val q = query.trim().lowercase(Locale.getDefault())
        val filmesRes = filterItems(allFilmes, q) { it.name }
        val seriesRes = filterItems(allSeries, q) { it.name }

        // For example, 2 matching movies and no series give [HeaderItem("Filmes"), m1, m2], with
        // no series header.
        val combinedList = mutableListOf<Any>()
        if (filmesRes.isNotEmpty()) combinedList.add(HeaderItem("Filmes"))
        combinedList.addAll(filmesRes)
        if (seriesRes.isNotEmpty()) combinedList.add(HeaderItem("Séries"))
        combinedList.addAll(seriesRes)

        searchAdapter.updateData(combinedList)

        val hasResults = filmesRes.isNotEmpty() || seriesRes.isNotEmpty()
        rvSearchResult.visibility = if (hasResults) View.VISIBLE else View.GONE
        // The empty-state text appears only when a non-blank query matched nothing.
        tvEmpty.visibility = if (hasResults || q.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun <T> filterItems(list: List<T>, query: String, nameSelector: (T) -> String?): List<T> {
        // A blank query returns nothing rather than the full catalogue.
        if (query.isEmpty()) return emptyList()
        // Items with a null name never match.
        return list.filter { nameSelector(it)?.lowercase(Locale.getDefault())?.contains(query) == true }
    }

    private fun openVodPlayer(vod: VodStream) {
        val intent = Intent(this, VodPlayerActivity::class.java).apply {
            putExtra("extra_vod_name", vod.name)
            // The player receives the name, stream id and container extension as three separate
            // extras.
            putExtra("extra_vod_id", vod.streamId)
            putExtra("extra_vod_ext", vod.containerExtension)
        }
        startActivity(intent)
    }

    private fun navigateToSeriesDetalhe(serie: Series) {
        val intent = Intent(this, SeriesDetalheActivity::class.java).apply {
            // The whole Series object is passed, which requires Series to be a type that
            // Intent.putExtra accepts, such as Serializable or Parcelable.
            putExtra("serie", serie)
        }
        startActivity(intent)
    }

    /**
     * Cria um FrameLayout com id fragment_container caso não exista no layout.
     */
    private fun ensureFragmentContainer() {
        val existing = findViewById<View?>(R.id.fragment_container)
        if (existing != null) return
        val root = findViewById<ViewGroup>(android.R.id.content)
        val container = FrameLayout(this).apply {
            id = R.id.fragment_container
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            visibility = View.VISIBLE
        }
        root.addView(container)
        Log.d("SearchActivity", "fragment_container criado dinamicamente")
    }

    private fun hideKeyboard() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Any failure is ignored, so hiding the keyboard is best effort and never interrupts
            // the search.
            imm.hideSoftInputFromWindow(inputSearch.windowToken, 0)
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        // Cancelling stops a delayed search from calling runOnUiThread on a destroyed activity.
        debounceTimer?.cancel()
        debounceTimer = null
        super.onDestroy()
    }
}
