package belvovio.GUIManagers

import android.os.AsyncTask
import android.util.Log

import java.io.OutputStreamWriter
import java.net.HttpURLConnection

class CheckIfValidTokenSendData1(private val con: HttpURLConnection, private val reqParams: String) : AsyncTask<Void, Void, String>() {

    /**
     * Runs off the main thread; any write failure is only logged, and reading responseCode
     * afterwards still sends the request, so the result is the HTTP status as text, or "" when
     * the server can't be reached.
     */
    override fun doInBackground(vararg params: Void?): String {
        try {
            OutputStreamWriter(con.outputStream).use { writer ->
                writer.write(reqParams)
                writer.flush()
            }
        }
        catch (e: Exception) {
            Log.d("Exception:", e.toString())
        }
        return try { con.responseCode.toString() } catch (e: Exception) { "" }
    }
}
