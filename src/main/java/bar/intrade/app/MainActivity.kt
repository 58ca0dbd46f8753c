/*
 * Shows one WebView whose start URL is read from the "base" node of a Firebase Realtime Database
 * and saved in SharedPreferences for later launches. A loading overlay is shown in onCreate and
 * whenever a link is followed. It is made of the progress layout plus a view faded to half opacity
 * by showAlpha and hidden again by hideAlpha. onPageFinished or onReceivedError hides the overlay,
 * and an error also reveals a retry button that reloads baseUrl. The client is set before the
 * database read starts, so the first load already reaches these callbacks.
 */
package bar.intrade.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

class MainActivity : AppCompatActivity() {

    private lateinit var progressBarLayout: RelativeLayout
    private lateinit var alpha: View
    private lateinit var btnNoConnection: MaterialButton
    private lateinit var noConnectionLayout: RelativeLayout

    /**
     * This default is used until the database answers. It becomes the last URL loaded from either
     * source, and the retry button reloads whatever it holds at click time.
     */
    private var baseUrl = "https://webapp.example/app/home.html"
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
        progressBarLayout = findViewById(R.id.progressBar)
        alpha = findViewById(R.id.view)
        btnNoConnection = findViewById(R.id.btnAgain)
        noConnectionLayout = findViewById(R.id.btnNoConnectionLayout)

        noConnectionLayout.visibility = RelativeLayout.GONE
        progressBarLayout.visibility = RelativeLayout.VISIBLE
        showAlpha()

        val webView = findViewById<WebView>(R.id.webView)

        // Retry hides the error layout but does not bring the overlay back.
        btnNoConnection.setOnClickListener {
            noConnectionLayout.visibility = RelativeLayout.GONE
            webView.loadUrl(baseUrl)
        }

        // A failure here is only logged, and the page still loads.
        try {
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.javaScriptCanOpenWindowsAutomatically = true
        } catch (e: Exception) {
            Log.e("WebView", "onCreate: Error")
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?,
            ): Boolean {
                // Only http and https links load here and bring back the loading overlay;
                // other schemes are dropped, as the WebView cannot load them.
                return url?.let {
                    if (it.startsWith("http://") || url.startsWith("https://")) {
                        // Returning true after loading the URL keeps navigation inside this
                        // WebView rather than handing the link to another app.
                        view!!.loadUrl(url)
                        progressBarLayout.visibility = RelativeLayout.VISIBLE
                        showAlpha()

                        true
                    } else {
                        true
                    }
                } ?: false
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?,
            ) {
                // The error layout replaces the overlay, so the retry button is reachable.
                progressBarLayout.visibility = RelativeLayout.GONE
                hideAlpha()
                noConnectionLayout.visibility = RelativeLayout.VISIBLE
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            override fun onPageFinished(
                view: WebView?,
                url: String?,
            ) {
                super.onPageFinished(view, url)
                progressBarLayout.visibility = RelativeLayout.GONE
                hideAlpha()
            }
        }

        val database =
            FirebaseDatabase
                .getInstance()
                .reference
                .child("base")

        // Load the remote base URL; fall back to the last saved one if the fetch fails or finds none
        database.get().addOnCompleteListener { task: Task<DataSnapshot> ->

            if (task.isSuccessful && task.result?.value != null) {
                // A node holding something other than a string is loaded as its toString form.
                baseUrl = task.result?.value.toString()
                // Saving on every success lets a later launch whose fetch fails reuse this URL.
                prefs.edit().putString(KEY_SHARED_URL, baseUrl).apply()
                Log.i("IntradeBar", "onFirebaseSuccess: $baseUrl")
                webView.loadUrl(baseUrl)
            } else {
                // The default passed in is non-null, so the `!!` cannot fail. A URL saved by an
                // earlier successful fetch wins over the hard-coded default.
                baseUrl = prefs.getString(KEY_SHARED_URL, baseUrl)!!
                webView.loadUrl(baseUrl)
            }
        }
    }

    /**
     * The animation starts on the next frame without a start call. showAlpha and hideAlpha each
     * take 300 ms.
     */
    private fun showAlpha() {
        alpha
            .animate()
            .alphaBy(0f)
            .alpha(0.5f)
            .setDuration(300)
    }

    private fun hideAlpha() {
        alpha
            .animate()
            .alphaBy(0.5f)
            .alpha(0f)
            .setDuration(300)
    }

    companion object {
        /**
         * The key is stored in the preferences file named after the app_name string.
         */
        const val KEY_SHARED_URL = "base_url"
    }
}
