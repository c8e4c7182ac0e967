/*
 * Sends a form-encoded POST with a JSON record payload to the URL in apiUrlEntry, using the token
 * in tokenEntry. The payload comes from the launching intent's "Data" extra. The import button in
 * onCreate calls Import, which builds the body and configures the connection on the UI thread,
 * then hands both to the local SendData task. Only a "200" status moves on to EndScreen; any other
 * result stays here and shows the status in a toast.
 */
package belvovio.REDCapAccessers

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.widget.Button
import belvovio.GUIManagers.BaseCompatActivity
import belvovio.Navigators.EndScreen
import belvovio.Navigators.Summary
import belvovio.R
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class ImportData : BaseCompatActivity() {

    fun Import(dataString: String) {

        val token = tokenEntry.entryText
        val content = "record"
        val format = "json"
        val overwriteBehavior = "normal"
        val dateFormat = "DMY"
        val url: URL

        Log.d("hey", dataString)

        // Every value goes through formEncode, so characters such as & and = inside the JSON or
        // token cannot split the body into extra fields.
        val parameters = "token=${formEncode(token)}&content=${formEncode(content)}" +
                "&format=${formEncode(format)}" +
                "&overwriteBehavior=${formEncode(overwriteBehavior)}" +
                "&data=${formEncode(dataString)}&dateFormat=${formEncode(dateFormat)}"

        url = URL(apiUrlEntry.entryText)

        val con = url.openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        con.setRequestProperty(
            "Content-Type",
            "application/x-www-form-urlencoded"
        )
        con.doOutput = true
        // A chunk length of 0 selects the default chunk size, so the body is streamed without
        // computing a Content-Length first.
        con.setChunkedStreamingMode(0)

        // Writes the request body off the UI thread and returns the HTTP status code
        class SendData(private val con: HttpURLConnection, private val reqParams: String) :
            AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg params: Void?): String? {
                try {
                    OutputStreamWriter(con.outputStream).use { wr ->
                        wr.write(reqParams)
                        wr.flush()
                    }
                } catch (e: Exception) {
                    Log.d("Exception:", e.toString())
                }
                // Runs even when the write failed, so a failed write still yields whatever status
                // the connection reports, or "" when the server can't be reached.
                return try { con.responseCode.toString() } catch (e: Exception) { "" } finally { con.disconnect() }
            }

            // Back on the UI thread once the request has finished
            override fun onPostExecute(returnCode: String?) {
                // The comparison is by string, so the empty result from an unreachable server and
                // any other code, such as 201, both fall into the failure branch.
                val successCode = "200"

                //IMPORT TEST
                if (returnCode == successCode) {
                    displayToast("Import Successful!")
                    displayView(EndScreen::class.java)
                } else {
                    displayToast("Import not successful: $returnCode")
                }
            }
        }

        //connect
        val task = SendData(con, parameters)
        task.execute()
    }

    private fun formEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_data)

        findViewById<Button>(R.id.import_btn).setOnClickListener {
            // The !! throws if the activity was started without a "Data" extra.
            Import(intent.getStringExtra("Data")!!)
        }

        findViewById<Button>(R.id.backButton).setOnClickListener {
            displayView(Summary::class.java)
        }

    }
}
