/*
 * Robolectric tests that drive MainActivity against the stubbed database and check the address it
 * loads, what it saves, the overlay and retry views, and its WebViewClient. Each test calls start,
 * which points the stub at a temporary folder, writes base.json only when an address is given,
 * builds the activity, and advances the main looper so the read's result and the first load
 * arrive. Tests then read back through Robolectric shadows or call the client's callbacks by hand,
 * settling again when a change is posted rather than done at once.
 */
package bar.intrade.app

import android.content.Context.MODE_PRIVATE
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A fresh folder per test, so a base.json written in one test never reaches another.
     */
    @get:Rule val db = TemporaryFolder()
    private lateinit var activity: MainActivity
    /**
     * These are getters, not stored values, because start replaces activity and each call must see
     * the current one.
     */
    private val web get() = activity.findViewById<WebView>(R.id.webView)
    private val client get() = shadowOf(web).webViewClient
    private val loaded get() = shadowOf(web).lastLoadedUrl
    /**
     * Must name the same preferences file that MainActivity uses, or the saved-address tests read
     * and write a file the activity never touches.
     */
    private val prefs get() = getApplication().run { getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE) }

    /**
     * Runs main-looper tasks that are queued or delayed by up to one second.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun shown(id: Int) = view(id).visibility == View.VISIBLE

    /** Starts MainActivity on a database holding [base], or none, so that the read fails. */
    private fun start(base: String? = null): String? {
        // Set before the build because the stub reads this property on every get.
        System.setProperty("firebase.database.url", "file:${db.root}")
        // Quoted, so the stub parses a JSON string; without base no file exists, the read throws
        // and the task fails.
        base?.let { db.newFile("base.json").writeText("\"$it\"") }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        return loaded
    }

    @Test fun startShowsOverlayAndEnablesScripts() {
        start()
        assertTrue(shown(R.id.progressBar) && !shown(R.id.btnNoConnectionLayout))
        assertEquals(0.5f, view(R.id.view).alpha)
        web.settings.run { assertTrue(javaScriptEnabled && domStorageEnabled && javaScriptCanOpenWindowsAutomatically) }
    }

    @Test fun remoteAddressLoadsAndIsSaved() {
        assertEquals("https://remote.example/", start("https://remote.example/"))
        assertEquals("https://remote.example/", prefs.getString(MainActivity.KEY_SHARED_URL, null))
    }

    @Test fun failedOrEmptyReadLoadsSavedAddress() {
        prefs.edit().putString(MainActivity.KEY_SHARED_URL, "https://saved.example/").commit()
        assertEquals("https://saved.example/", start())
        // A JSON null gives the stub a null value, an empty read rather than a failed one; the
        // second start builds a new activity over the same saved address.
        db.newFile("base.json").writeText("null")
        assertEquals("https://saved.example/", start())
    }

    @Test fun failedReadWithNothingSavedLoadsBuiltIn() {
        assertEquals("https://webapp.example/app/home.html", start())
    }

    @Test fun webLinksLoadHereAndOtherSchemesAreDropped() {
        start()
        client.onPageFinished(web, null)
        // True means the client took the link itself, and the progress bar returns for the new
        // load.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://a.example/") && shown(R.id.progressBar))
        assertTrue(client.shouldOverrideUrlLoading(web, "https://b.example/"))
        assertEquals("https://b.example/", loaded)
        // A tel: link is consumed without loading, while a null URL returns false.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:1") && !client.shouldOverrideUrlLoading(web, null as String?))
    }

    @Test fun pageFinishedHidesOverlay() {
        start()
        client.onPageFinished(web, null)
        settle()
        assertFalse(shown(R.id.progressBar))
        assertEquals(0f, view(R.id.view).alpha)
    }

    @Test fun loadErrorShowsRetry() {
        start()
        client.onReceivedError(web, -2, null, null)
        assertTrue(!shown(R.id.progressBar) && shown(R.id.btnNoConnectionLayout))
    }

    @Test fun retryReloadsCurrentAddress() {
        start("https://remote.example/")
        client.onReceivedError(web, -2, null, null)
        // Loads a different address after the error, so the final check shows that retry goes back
        // to the start address, not the last one loaded.
        client.shouldOverrideUrlLoading(web, "https://other.example/")
        view(R.id.btnAgain).performClick()
        assertFalse(shown(R.id.btnNoConnectionLayout))
        assertEquals("https://remote.example/", loaded)
    }
}
