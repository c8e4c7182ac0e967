package belvovio

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.google.android.material.bottomnavigation.BottomNavigationView

import belvovio.AccountManager.LogInActivity
import belvovio.GUIManagers.BaseCompatActivity
import belvovio.Navigators.Summary
import belvovio.REDCapAccessers.ImportData
import belvovio.REDCapAccessers.StudyID

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Must match the app's toast text exactly.
 */
const val REQUIRED = "Please fill out all required (*) fields"

/** Steps through the app's screens as a user does. */

fun logIn(user: String, pass: String): LogInActivity {
    val login = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
    login.type(R.id.username, user)
    login.type(R.id.password, pass)
    login.tap(R.id.bLogIn)
    return login
}

/** The next screen the activity opens, waiting for one that a background task opens. */
fun opened(activity: Activity): Intent {
    // Waits up to 200 × 50 ms = 10 s.
    repeat(200) {
        // Reading nextStartedActivity removes it from the queue, so each started screen is
        // returned once.
        shadowOf(activity).nextStartedActivity?.let { return it }
        Thread.sleep(50)
    }
    error("no screen opened")
}

/** The class name of the next screen the activity opens. */
fun openedScreen(activity: Activity): String = opened(activity).component!!.className

@Suppress("UNCHECKED_CAST")
fun <T : Activity> open(intent: Intent): T =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

/** Logs in with the test account and looks the study ID up. */
fun lookUp(studyID: String): StudyID {
    val studyId = open<StudyID>(opened(logIn("83497", "36782")))
    studyId.type(R.id.studyID, studyID)
    studyId.tap(R.id.enter_id)
    return studyId
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/**
 * performClick runs listeners at once. Background tasks they start may finish later.
 */
fun Activity.tap(vararg ids: Int) = ids.forEach { findViewById<View>(it).performClick() }

fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

/** Taps the views, then opens the screen that the last one opens. */
fun <T : Activity> Activity.next(vararg ids: Int): T {
    tap(*ids)
    return open(opened(this))
}

/** Taps an item of the screen's bottom navigation; null when it stays on this screen. */
fun <T : Activity> Activity.nav(navMenu: Int, item: Int = R.id.navigation_continue): T? {
    // Setting the selected item fires the listener as a tap does.
    findViewById<BottomNavigationView>(navMenu).selectedItemId = item
    return shadowOf(this).nextStartedActivity?.let { open(it) }
}

/** The latest toast, once those that background tasks hand to the main thread are shown. */
fun toast(): String? {
    // Runs the toasts that background tasks posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle()
    return ShadowToast.getTextOfLatestToast()
}

/** Taps the view and answers the toast that its background task shows when it ends; the tap returns before that. */
fun Activity.toastAfterTap(id: Int): String? {
    val shown = ShadowToast.shownToastCount()
    tap(id)
    // No toast may appear during the tap itself. That proves it comes from the background task.
    assertEquals(shown, ShadowToast.shownToastCount())
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (ShadowToast.shownToastCount() > shown) return toast()
        Thread.sleep(50)
    }
    error("no toast shown")
}

/** The summary lines that the Summary screen shows. */
fun Summary.shows(): List<String> = (1..42)
    .map { findViewById<TextView>(resources.getIdentifier("summary$it", "id", packageName)) }
    .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

/** Imports the Summary's records from ImportData, answering the patient's rows REDCap then holds. */
fun Summary.importToRedcap(): List<JSONObject> {
    val importData = nav<ImportData>(R.id.summaryNavMenu)!!
    assertEquals("Import Successful!", importData.toastAfterTap(R.id.import_btn))
    // Exports the study ID that the entry holds at import time.
    val rows = Redcap.export(BaseCompatActivity.studyIDEntry.entryText)
    return (0 until rows.length()).map { rows.getJSONObject(it) }
}

fun List<JSONObject>.row(event: String, instrument: String = "") =
    first { it.getString("redcap_event_name") == event && it.getString("redcap_repeat_instrument") == instrument }

/**
 * Throws on a missing field. Numbers come back as text, so sex 2 reads "2".
 */
fun JSONObject.values(vararg fields: String) = fields.map { getString(it) }
