/*
 * Turns text shared into the app into a downloadable media item. publishText takes a link out of
 * the text, fetches that page with a Volley GET, reads the first JSON-LD block from the returned
 * HTML and posts a Media built from its contentUrl, thumbnailUrl and name. Loading is set true at
 * the start and back to false when no link is found, the request or parsing fails, or a Media is
 * posted. Observers read results through isLoading and getMedia, and failures show a toast
 * instead.
 */
package com.zalrovik.facebookdownloader

import android.app.Application
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zalrovik.facebookdownloader.model.Media
import com.zalrovik.facebookdownloader.utils.MultipleLiveEvent
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup

class MainActivityViewModel(application: Application) :
    AndroidViewModel(application) {

    private val loadingLiveData = MutableLiveData(false)
    /**
     * Results go through a MultipleLiveEvent, so they reach observers one at a time.
     */
    private val mediaLiveData = MultipleLiveEvent<Media>()
    /**
     * Lazy, so the queue is only created when the first request is sent.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(getApplication()) }

    fun isLoading(): LiveData<Boolean> {
        return loadingLiveData
    }

    fun getMedia(): LiveData<Media> {
        return mediaLiveData
    }

    /**
     * Null share text skips link parsing and takes the no-link path in getDownloadableLink.
     */
    fun publishText(shareText: String?) {
        loadingLiveData.postValue(true)
        getDownloadableLink(shareText?.let { parseLinkFromShareText(it) })
    }

    private fun getDownloadableLink(url: String?) {
        // A null url sends no request; it only clears loading and shows a toast.
        if(url == null) {
            loadingLiveData.postValue(false)
            Toast.makeText(getApplication(), R.string.no_download_link_available, Toast.LENGTH_SHORT).show()
            return
        }

        Log.d(TAG, "request url = $url")
        val stringRequest: StringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener { s ->
                Log.d(TAG, "response=$s")
                // Only JSONException is caught here, which includes a page without a JSON-LD
                // block.
                try {
                    parseFromHTML(s, url)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    loadingLiveData.postValue(false)
                    Toast.makeText(getApplication(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error ->
                error.printStackTrace()
                loadingLiveData.postValue(false)
                Toast.makeText(
                    getApplication(),
                    "Something went wrong!",
                    Toast.LENGTH_SHORT
                ).show()
            })

        // 7500 ms timeout, 0 retries and a 0 backoff multiplier, so there is one attempt that
        // fails after 7.5 seconds without a response.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                7500,
                0,
                0f
            )
        )
        // One request queue serves every call.
        requestQueue.add(stringRequest)
    }

    private fun parseLinkFromShareText(shareText: String): String {
        // Starts at the first http or https link, or at the start of the text when it has none.
        val startIndex = Regex("https?://").find(shareText)?.range?.first ?: 0
        val endIndex = shareText.indexOf(' ', startIndex).let {
            if(it == -1) {
                shareText.length
            } else {
                it
            }
        }
        return shareText.substring(startIndex, endIndex)
    }

    private fun parseFromHTML(response: String, sharedURL: String) {
        val doc = Jsoup.parse(response)
        // Only the first JSON-LD script block is read; a page with none fails like bad JSON.
        val jsonLd = doc.select("script[type=application/ld+json]").first()?.data()
            ?: throw JSONException("No JSON-LD script block")


        // Rethrowing lets the listener in getDownloadableLink clear loading and show the toast.
        val jsonObj = try {
            JSONObject(jsonLd)

        } catch (err: JSONException) {
            Log.d("Error", System.err.toString())
            throw err
        }

        // Top-level fields are tried first. If any is missing, the "video" value is read as a
        // string and parsed again as an object.
        try {
            val url = jsonObj.getString("contentUrl")
            val thumbnailUrl = jsonObj.getString("thumbnailUrl")
            val title = jsonObj.getString("name")
            Log.i("Response", " Download Link --> $url")
            createDownloadableMedia(url, thumbnailUrl, title, sharedURL)
        } catch (e: Exception) {
            try {
                val jsonObject = JSONObject(jsonObj.getString("video"))
                val url = jsonObject.getString("contentUrl")
                val thumbnailUrl = jsonObject.getString("thumbnailUrl")
                val title = jsonObject.getString("name")
                Log.i("Response", " Download Link --> $url")
                createDownloadableMedia(url, thumbnailUrl, title, sharedURL)
            } catch (er: JSONException) {
                Log.e("Error", System.err.toString())
                throw er
            }
        }


    }

    /**
     * Walks edge_media_to_caption, then edges[0], then node, then text. A missing level keeps
     * fallbackTitle, while a node without text gives optString's empty string.
     */
    private fun getMediaName(node: JSONObject, fallbackTitle: String?) : String? {
        var mediaName: String? = fallbackTitle

        node.optJSONObject("edge_media_to_caption")?.let { edgeMediaToCaption ->
            edgeMediaToCaption.optJSONArray("edges")?.let { edges->
                edges.optJSONObject(0)?.let {
                    it.optJSONObject("node")?.let { node ->
                        node.optString("text")?.let { text ->
                            mediaName = text
                        }
                    }
                }
            }
        }

        return mediaName
    }

    private fun createDownloadableMedia(url: String, thumbnailUrl: String, title: String, sharedURL: String) {
        // Loading is cleared before the Media is posted. Type is always 1 here.
        loadingLiveData.postValue(false)
        val videoMedia = Media(getID(sharedURL))
        videoMedia.url = url
        videoMedia.type = 1
        videoMedia.thumbnail = thumbnailUrl
        videoMedia.name = title
        mediaLiveData.postValue(videoMedia)
    }

    private fun getID(url: String): String? {
        val split = url.split("/").toTypedArray()
        // A link too short for the usual segment takes its last one.
        return if (url.contains("watch")) {
            split.getOrElse(3) { split.last() }
        } else {
            split.getOrElse(4) { split.last() }
        }
    }

    companion object {
        const val TAG = "FacebookMainActivityViewModel"
    }
}
