/*
 * Shows a remote image in an ImageView and revalidates a copy kept in the cache directory each
 * time the view is built. The init block calls loadLogo, which starts a background thread. That
 * thread sends the values stored in the metadata file as request headers. A not-modified reply
 * shows the cached file. An OK reply saves the body and the new header values, then loads the file
 * with Glide. Any exception falls back to the cached file if it exists. Every view update goes
 * through post, so it runs on the UI thread.
 */
package com.example.unitv.activities

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import stringkit.protect.runtime.core.cipher.support.StringDecryptor

class LogoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    /**
     * The remote image address; cachedFileName and metadataFileName name the two files that are
     * kept together in context.cacheDir.
     */
    private val imageUrl = StringDecryptor.decrypt("ScKit-290f0b14f221cb65f412621c2f7693ce389337214c3b42750b86e23521b024945542e892888c4321e95e8be1efd879d1", "ScKit-a5c801badb622a9a")
    private val cachedFileName = StringDecryptor.decrypt("ScKit-dd336a567a51ce26f7bf05dc6b12be71", "ScKit-a5c801badb622a9a")
    private val metadataFileName = StringDecryptor.decrypt("ScKit-2cc97dc2494af5eb10af8197b68cb2c8", "ScKit-a5c801badb622a9a")

    init {
        loadLogo()
    }

    private fun loadLogo() {
        val imageFile = File(context.cacheDir, cachedFileName)
        val metadataFile = File(context.cacheDir, metadataFileName)

        // Network and file work run off the UI thread. Each LogoView construction starts its own
        // thread, which is never cancelled.
        Thread {
            try {
                val url = URL(imageUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                val cachedAvailable = metadataFile.exists()
                val separator = StringDecryptor.decrypt("ScKit-6f1d673f4dff5de9b13645f007248d15", "ScKit-a5c801badb622a9a")
                if (cachedAvailable) {
                    // The file holds two values joined by separator, as written below. For
                    // example, "a" + separator + "b" splits to [a, b]: index 0 fills the first
                    // request header and index 1 the second, and getOrNull skips any missing part.
                    val metadata = metadataFile.readText().split(separator)
                    metadata.getOrNull(0)?.let { conn.setRequestProperty(StringDecryptor.decrypt("ScKit-882b4547ed5d16ae64282d8bf7bbd666", "ScKit-a27f60942eede509"), it) }
                    metadata.getOrNull(1)?.let { conn.setRequestProperty(StringDecryptor.decrypt("ScKit-1552fdcfcf436e5cf9e1fe9eb654f557bba3f69a756b807d3b3b87dd7bcffcb1", "ScKit-a27f60942eede509"), it) }
                }

                conn.connect()

                // Unchanged on the server: show the cached copy
                if (conn.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    post {
                        setImageBitmap(BitmapFactory.decodeFile(imageFile.absolutePath))
                    }
                    return@Thread
                }

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    // The image goes to a part file and replaces the cached copy only once whole, so
                    // a failed download leaves the old copy beside its validators.
                    val partFile = File(imageFile.path + ".part")
                    conn.inputStream.use { input ->
                        FileOutputStream(partFile).use { output -> input.copyTo(output) }
                    }
                    partFile.renameTo(imageFile)

                    // A missing response header becomes an empty string, so the written metadata
                    // always has both fields on either side of the separator.
                    val newEtag = conn.getHeaderField(StringDecryptor.decrypt("ScKit-a9e82afef66b8801b64c36211aa2540d", "ScKit-a27f60942eede509")) ?: ""
                    val newLastModified = conn.getHeaderField(StringDecryptor.decrypt("ScKit-82cb4914a9d3b692a662459d3ae71fd2", "ScKit-a27f60942eede509")) ?: ""

                    metadataFile.writeText(
                        newEtag + separator + newLastModified
                    )

                    post {
                        Glide.with(context)
                            .load(imageFile)
                            .into(this@LogoView)
                    }
                }

            } catch (e: Exception) {
                // Any failure, including a 5000 ms connect or read timeout, falls back to whatever
                // image is already cached.
                e.printStackTrace()
                if (imageFile.exists()) {
                    post {
                        setImageBitmap(BitmapFactory.decodeFile(imageFile.absolutePath))
                    }
                }
            }
        }.start()
    }
}
