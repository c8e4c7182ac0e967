/*
 * Starts and stops the Python REDCap server from stubs/ on the port in
 * PasswordManager.TEST_API_URL. It posts record imports and exports to that server with the test
 * token. RedcapRunning wraps start and stop as a JUnit rule, so each test gets a new server
 * process and begins with LogInActivity.cm cleared.
 */
package belvovio

import belvovio.AccountManager.LogInActivity
import belvovio.AccountManager.PasswordManager

import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.junit.rules.ExternalResource

/** Runs the REDCap stand-in from stubs/ where the test account looks for it. */
object Redcap {
    /**
     * A second token the server is told to accept, so a saved account other than the test one can
     * pass the login check.
     */
    const val OTHER_TOKEN = "ACCEPTED0TOKEN0FOR0ANOTHER0USER0"
    /**
     * The port comes from TEST_API_URL, so the server listens where the test account connects:
     * 8765.
     */
    val port = URL(PasswordManager.TEST_API_URL).port
    private var server: Process? = null

    fun start() {
        server = ProcessBuilder("python3", "stubs/redcap.py", "--port", "$port",
            "--token", PasswordManager.TEST_TOKEN, "--token", OTHER_TOKEN)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(File("target/redcap.log"))).start()
        // Polls up to 100 times, 50 ms apart, about five seconds in all, until a socket connects;
        // the early return leaves start as soon as it does.
        repeat(100) {
            try { Socket("127.0.0.1", port).close(); return } catch (e: Exception) { Thread.sleep(50) }
        }
        error("the REDCap stand-in did not start")
    }

    fun stop() {
        // waitFor after destroy lets the process end, so the next test's start does not find its
        // port still held.
        server?.destroy()
        server?.waitFor()
        server = null
    }

    fun post(form: String): String {
        val con = URL(PasswordManager.TEST_API_URL).openConnection() as HttpURLConnection
        con.doOutput = true
        // Extra fields are appended as given: import URL-encodes its JSON first, while export's
        // records[0] goes in unencoded.
        con.outputStream.use { it.write("token=${PasswordManager.TEST_TOKEN}&content=record&format=json&$form".toByteArray()) }
        return con.inputStream.bufferedReader().readText()
    }

    fun import(rows: String) = post("data=" + URLEncoder.encode(rows, "UTF-8"))

    fun export(studyID: String) = JSONArray(post("records[0]=$studyID"))
}

/** Runs the stand-in around each test, with no accounts loaded yet. */
class RedcapRunning : ExternalResource() {
    override fun before() {
        LogInActivity.cm = null
        Redcap.start()
    }

    override fun after() = Redcap.stop()
}
