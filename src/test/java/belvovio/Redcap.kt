package belvovio

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView

import belvovio.AccountManager.LogInActivity
import belvovio.AccountManager.PasswordManager

import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the REDCap stand-in from stubs/ where the test account looks for it. */
object Redcap {
    const val OTHER_TOKEN = "ACCEPTED0TOKEN0FOR0ANOTHER0USER0"
    val port = URL(PasswordManager.TEST_API_URL).port
    private var server: Process? = null

    fun start() {
        server = ProcessBuilder("python3", "stubs/redcap.py", "--port", "$port",
            "--token", PasswordManager.TEST_TOKEN, "--token", OTHER_TOKEN)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(File("target/redcap.log"))).start()
        repeat(100) {
            try { Socket("127.0.0.1", port).close(); return } catch (e: Exception) { Thread.sleep(50) }
        }
        error("the REDCap stand-in did not start")
    }

    fun stop() {
        server?.destroy()
        server?.waitFor()
        server = null
    }

    fun post(form: String): String {
        val con = URL(PasswordManager.TEST_API_URL).openConnection() as HttpURLConnection
        con.doOutput = true
        con.outputStream.use { it.write("token=${PasswordManager.TEST_TOKEN}&content=record&format=json&$form".toByteArray()) }
        return con.inputStream.bufferedReader().readText()
    }

    fun import(rows: String) = post("data=" + URLEncoder.encode(rows, "UTF-8"))

    fun export(studyID: String) = JSONArray(post("records[0]=$studyID"))
}

fun logIn(user: String, pass: String): LogInActivity {
    val login = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.username).setText(user)
    login.findViewById<EditText>(R.id.password).setText(pass)
    login.findViewById<TextView>(R.id.bLogIn).performClick()
    return login
}

/** The next screen the activity opens, waiting for one that a background task opens. */
fun opened(activity: Activity): Intent {
    repeat(200) {
        shadowOf(activity).nextStartedActivity?.let { return it }
        Thread.sleep(50)
    }
    error("no screen opened")
}

@Suppress("UNCHECKED_CAST")
fun <T : Activity> open(intent: Intent): T =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
