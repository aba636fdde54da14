package com.example.unitv.activities

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import stringkit.protect.runtime.core.cipher.support.StringDecryptor

class BackgroundView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val imageUrl =
        StringDecryptor.decrypt("ScKit-771707c08e18c8bfff01942bca8a2c9547b34a8f807e3a3d37080528fb459efa85d1d4f539d682cb5d4bacb85b8436ea", "ScKit-3795381ef8a04c74")
    private val cacheFileName =
        StringDecryptor.decrypt("ScKit-6e61e2a1373aab7339195b154f6ad416", "ScKit-3795381ef8a04c74")

    init {
        // Every construction, including each inflation, starts its own download thread.
        loadBackground()
    }

    private fun loadBackground() {
        val cacheFile = File(context.cacheDir, cacheFileName)

        // Use a background thread to handle network operations.
        Thread {
            try {
                val url = URL(imageUrl)
                val connection = url.openConnection() as HttpURLConnection
                // Both timeouts are 5000 ms; a timeout throws and takes the cache fallback below.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // If a cached file exists, check if it's still valid with the server.
                if (cacheFile.exists()) {
                    // The header carries the cache file's last write time, so the server compares
                    // against when the image was last saved here, not its own upload time.
                    connection.ifModifiedSince = cacheFile.lastModified()
                }

                connection.connect()

                // Case 1: We have a fresh cache (304 Not Modified).
                if (connection.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED && cacheFile.exists()) {
                    applyBackground(cacheFile)
                }
                // Case 2: The image was updated or we don't have a cache (200 OK).
                else if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // Write the new image to a part file, which replaces our cache file only once
                    // it is whole; a failed download leaves the old copy and its time.
                    val partFile = File(cacheFile.path + ".part")
                    connection.inputStream.use { inputStream ->
                        FileOutputStream(partFile).use { outputStream -> inputStream.copyTo(outputStream) }
                    }
                    partFile.renameTo(cacheFile)

                    applyBackground(cacheFile)
                }
                // Case 3: Any other response, but we have an old cache to fall back on.
                else if (cacheFile.exists()) {
                    applyBackground(cacheFile)
                }

            } catch (e: Exception) {
                Log.e(
                    StringDecryptor.decrypt("ScKit-3774088c3981bd76a87336278e530dee", "ScKit-3795381ef8a04c74"),
                    StringDecryptor.decrypt("ScKit-cadba7f052340ddbe4117ab2c48b905fce8577c716bab8bc5346895e2d121e50960b1644960370b6d7f0c2fabb8cf343", "ScKit-3795381ef8a04c74"),
                    e
                )
                // On any exception, fall back to the cache if it exists.
                if (cacheFile.exists()) {
                    applyBackground(cacheFile)
                }
            }
        }.start()
    }

    /**
     * Takes a file, converts it to a Drawable, and sets it as the background
     * on the main UI thread.
     */
    private fun applyBackground(file: File) {
        // Decoding runs on the worker thread; only the assignment below touches the view.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        val drawable = BitmapDrawable(resources, bitmap)
        // post hands the drawable to the UI thread, since views may only be changed there.
        post {
            this.background = drawable
        }
    }
}
