/*
 * Sends form-encoded POST requests, built from the token, API URL and study ID entries, to a
 * REDCap-style record API, and spreads the returned JSON rows over the shared companion fields of
 * BaseCompatActivity. The token check waits for the worker's HTTP status and succeeds only on
 * "200". A study lookup resets the episode counters and date maps, rebuilds them from every row of
 * the record, then calls displayView with SelectEntry. An episode load fetches the same record and
 * fills one PreOp, PostOp or Surgery form, chosen by the shared entryType and the instance number
 * passed in, then calls displayView with the matching screen. The Collect helpers turn flat keys
 * into radio numbers and checkbox-number lists, and the loads return nothing, so their results
 * exist only in that shared state.
 */
package belvovio.GUIManagers

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import belvovio.GUIManagers.BaseCompatActivity.Companion.accessGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.aimGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.apiUrlEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.approachGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.chordaTympaniGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.cholesteatomaGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.classificationGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.cohenGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.complicationGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.contralateralGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.dateOfEpisodeEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.demoCommentsEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.demographics
import belvovio.GUIManagers.BaseCompatActivity.Companion.diagnosesEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.diagnosesGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.dischargingGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.displayView
import belvovio.GUIManagers.BaseCompatActivity.Companion.e_materialGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.earCanalGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.effusionGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.endoscopeAngleGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.endoscopeLengthGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.endoscopeSizeGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.entryType
import belvovio.GUIManagers.BaseCompatActivity.Companion.findingsCommentsEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.fistulaGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.genderGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.lastPreOpEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.lst_radioGroups
import belvovio.GUIManagers.BaseCompatActivity.Companion.mastoidectomyGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.monthEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.mucosaGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.multipleGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.numeratorEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.o_flapGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.o_materialGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.obliterationGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.oss_materialGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.ossicleErodedGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.ossicleFixedGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.ossicularGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.otherComplication
import belvovio.GUIManagers.BaseCompatActivity.Companion.otherE_material
import belvovio.GUIManagers.BaseCompatActivity.Companion.otherO_material
import belvovio.GUIManagers.BaseCompatActivity.Companion.otherOss_material
import belvovio.GUIManagers.BaseCompatActivity.Companion.otherRiskFactor
import belvovio.GUIManagers.BaseCompatActivity.Companion.otherT_material
import belvovio.GUIManagers.BaseCompatActivity.Companion.otherT_position
import belvovio.GUIManagers.BaseCompatActivity.Companion.otorrhoeaGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.otoscopicGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.patientData
import belvovio.GUIManagers.BaseCompatActivity.Companion.perfLocationGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.perfSizeGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.pneumatisationGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.pocketLocationGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.pocketMobilityGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.postCanalVolumeLeftEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.postCanalVolumeRightEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.postComplianceLeftEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.postComplianceRightEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.postEarPressureLeftEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.postEarPressureRightEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.postWordLeftEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.postWordRightEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.postop
import belvovio.GUIManagers.BaseCompatActivity.Companion.postopAudiogram
import belvovio.GUIManagers.BaseCompatActivity.Companion.postopDates
import belvovio.GUIManagers.BaseCompatActivity.Companion.preCanalVolumeLeftEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.preCanalVolumeRightEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.preComplianceLeftEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.preComplianceRightEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.preEarPressureLeftEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.preEarPressureRightEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.preWordLeftEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.preWordRightEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.preop
import belvovio.GUIManagers.BaseCompatActivity.Companion.preopAudiogram
import belvovio.GUIManagers.BaseCompatActivity.Companion.preopDates
import belvovio.GUIManagers.BaseCompatActivity.Companion.previousAttemptsEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.prosthesisGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.recidivismGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.riskFactorsGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.sideGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.smokerGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.stage3Group
import belvovio.GUIManagers.BaseCompatActivity.Companion.stage4Group
import belvovio.GUIManagers.BaseCompatActivity.Companion.stamGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.stateGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.studyIDEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.surgery
import belvovio.GUIManagers.BaseCompatActivity.Companion.surgeryDates
import belvovio.GUIManagers.BaseCompatActivity.Companion.symptomsGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.t_materialGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.t_positionGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.tensorTympaniGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.tokenEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.tympanicGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.valsalvaGroup
import belvovio.Navigators.SelectEntry
import belvovio.Operation.Diagnoses
import belvovio.OtherEntries.PostOpData
import belvovio.OtherEntries.PreOpData

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity that pulls one study record from a REDCap-style API over a form-encoded POST, and
 * copies its fields into the shared views and state held in BaseCompatActivity's companion. All
 * network work runs on AsyncTask worker threads, and the screen changes are made from there too;
 * toasts go to the UI thread.
 */
class REDCapAccessManager: AppCompatActivity() {

    /**
     * Sets group.num from the integer text of dict[variable], and leaves the group untouched when
     * that text is empty. Text that is not an integer, such as "2a", makes toIntOrNull return
     * null, so num becomes null. The key must exist: JSONObject's get throws JSONException for a
     * missing key, and that ends the calling task's whole try block. Example: {"sex":"2"} sets num
     * to 2, while {"sex":""} keeps the earlier num.
     */
    fun CollectRadio(dict: JSONObject, group: RadioGroupCustom, variable: String){
        // dict[variable] is an Any compared by equals, so only a String value of "" skips; any
        // other value, such as a JSON number, is turned to text below.
        if( dict[variable]!="")
        {
            group.num=dict[variable].toString().toIntOrNull()
        }
    }

    /**
     * Reads checkbox answers stored as one key per option, each key ending in _<number>, and
     * appends to group.nums every option number whose value parses to 1. Keys are matched by
     * substring, so every key containing variable anywhere is read. Example with "aim___":
     * {"aim___1":"1","aim___2":"0","aim___4":"1"} appends 1 and 4. Empty or non-integer values are
     * skipped by continue.
     */
    fun CollectChecks(dict: JSONObject, group: CheckGroupCustom, variable: String){
        val iterator:Iterator<String> = dict.keys()
        var key: String
        var value: Int
        // Numbers gather here first, so nums changes only after the whole key scan has finished
        // without an exception.
        var numbersLst = mutableListOf<Int>()

        while(iterator.hasNext())
        {
            key = iterator.next()
            if(key.contains(variable))
            {
                value = dict[key].toString().toIntOrNull()?:continue
                if(value==1)
                {
                    // For "risk_factors___3" the text after the last '_' is "3", giving 3. A
                    // matching key whose suffix is not an integer makes toInt throw
                    // NumberFormatException into the caller's catch.
                    numbersLst.add(key.substringAfterLast("_").toInt())
                }
            }
        }
        // addAll keeps whatever nums already held, so numbers from an earlier call stay alongside
        // the new ones.
        group.nums.addAll(numbersLst)
    }

    /**
     * Fills audiogram radio groups. For every non-empty key containing variable, the group in
     * lst_radioGroups named name plus the key's last digit, the frequency, gets the key's integer
     * value: "reac3" sets only "ra3".
     */
    fun CollectAudiogram(dict: JSONObject, name: String, variable: String){
        val iterator:Iterator<String> = dict.keys()
        var key: String
        var last:Int?

        while(iterator.hasNext())
        {
            key = iterator.next()
            if(key.contains(variable))
            {
                // last holds the key's final digit, or null
                last = key.last().toString().toIntOrNull()
                // An empty value leaves the matching group unchanged.
                if( dict[key].toString() !="")
                {
                    // Every group whose name matches is set, not just the first. When two keys
                    // share a last digit, such as "reac3" and "reac13", the key iterated later
                    // overwrites the first.
                    for(radioGr in lst_radioGroups){
                        if (radioGr.name==name+last){
                            // A non-integer value makes toInt throw NumberFormatException here,
                            // whereas CollectRadio would store null.
                            radioGr.num=dict[key].toString().toInt()
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the study ID's record and rebuilds the episode lists from it. Everything up to
     * execute runs on the calling thread, and the request, parsing and navigation run in SendData.
     * The method returns as soon as the task is queued, so the shared dates and counters are
     * filled only some time later.
     */
    fun GetStudyIDData2(){
        // The three entries are read now, on the calling thread, so later edits to them do not
        // change this request.
        val token: String=tokenEntry.entryText
        val apiUrl:String=apiUrlEntry.entryText
        val patientID:String=studyIDEntry.entryText
        // The study ID is URL-encoded, so a space, '&' or '+' in it reaches the server as typed.
        val reqParams="token=${token}&content=record&format=json&type=flat&records[0]=${URLEncoder.encode(patientID, "UTF-8")}"
        // URL throws MalformedURLException for unparsable text, before any task starts, and this
        // method does not catch it.
        val url= URL(apiUrl)
        // doOutput has to be true before outputStream is usable for the POST body.
        val connection=url.openConnection() as HttpURLConnection
        // openConnection does no network I/O; the connection is opened on the worker thread when
        // outputStream is first requested.
        connection.requestMethod="POST"
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.doOutput = true
        // SendData is a local class that refers to this@REDCapAccessManager, so each instance
        // holds the activity until doInBackground ends. The annotation only suppresses the lint
        // warning about that.
        @SuppressLint("StaticFieldLeak")
        class SendData(private val con: HttpURLConnection, private val reqParams:String) : AsyncTask<Void, Void, String>() {
            /**
             * Runs on an AsyncTask worker thread. By default execute runs tasks one at a time on a
             * single background thread, so this waits behind any other task started with execute.
             */
            override fun doInBackground(vararg params: Void): String {
                try {
                    // use closes the writer and, with it, the connection's output stream, which
                    // ends the request body before the response is read.
                    OutputStreamWriter(con.outputStream).use { wr ->
                        wr.write(reqParams)
                        wr.flush()
                    }
                    val sb = StringBuffer()
                    var line: String?
                    val bufRead = BufferedReader(InputStreamReader(con.inputStream))
                    bufRead.use {
                        // readLine drops line breaks, so the response lines are joined without
                        // them before parsing.
                        while (bufRead.readLine().also{ line = it } != null) {
                            sb.append(line)
                        }
                        bufRead.close()
                        // JSONArray throws JSONException if the body is not a JSON array, for
                        // example a JSON error object, and that also goes to the catch. The array
                        // replaces the shared patientData, which GetData2 also writes.
                        patientData = JSONArray((sb).toString())
                        // patientData was just assigned from a constructor, so the length test is
                        // what decides here: an empty array "[]" means the study ID has no rows.
                        if (patientData==null || patientData!!.length()<=0){    //New patient given that there is nothing in response to request
                            // Toasts need the main thread, hence runOnUiThread; the worker thread
                            // goes on without waiting for the toast.
                            runOnUiThread { Toast.makeText(this@REDCapAccessManager, "Creating New Patient!", Toast.LENGTH_SHORT).show() }
                        }
                        else {
                            var obj: JSONObject
                            var event:Any
                            var audiogramDate:String
                            var date:String
                            var side:String
                            var instance: Int
                            runOnUiThread { Toast.makeText(this@REDCapAccessManager, "Patient found!", Toast.LENGTH_SHORT).show() }
                            // Counters, date maps and the demographics flag are reset before the
                            // loop, so the values built below come from this record alone.
                            preopDates.clear()
                            postopDates.clear()
                            surgeryDates.clear()
                            postop=0
                            preop=0
                            surgery=0
                            demographics=false // Just in case demographics does not exist in redcap and was set
                            // true in a previous patient that was retrieved from API
                            preopAudiogram=0
                            postopAudiogram=0
                            // Each array element is one row of the flat export, tagged by
                            // redcap_event_name and, for repeating forms, by
                            // redcap_repeat_instrument and redcap_repeat_instance.
                            for (i in 0 until patientData!!.length()) {
                                obj = patientData!!.get(i) as JSONObject
                                event = obj.get("redcap_event_name")
                                // date_of_audiogram is read from every row before the event test,
                                // so a row without that key makes get throw JSONException, which
                                // stops the loop and skips navigation.
                                audiogramDate = obj.get("date_of_audiogram").toString()
                                // event is an Any compared to a String with equals, so only a JSON
                                // string with exactly this text matches.
                                if (event=="demography_form_arm_1"){
                                    // The demography row fills entries and sets the flag; without
                                    // such a row, the flag stays false from the reset above.
                                    demographics=true
                                    monthEntry.entryText=obj.get("month_of_birth").toString()
                                    diagnosesEntry.entryText=obj.get("other_diagnoses_text").toString()
                                    demoCommentsEntry.entryText=obj.get("comments").toString()
                                    otherRiskFactor.entryText=obj.get("other_risk").toString()
                                    CollectRadio(obj, genderGroup,"sex")
                                    CollectChecks(obj, riskFactorsGroup,"risk_factors___")
                                }
                                else if(event=="preop_status_arm_1"){
                                    val repeatInstrument = obj.get("redcap_repeat_instrument").toString()
                                    // Only preop_data rows become preop episodes; audiogram rows
                                    // in this event are only counted, and other instruments are
                                    // ignored.
                                    if (repeatInstrument=="preop_data"){
                                        date=obj.get("date_preop").toString()
                                        // Side codes map "1" to "R" and "2" to "L"; any other
                                        // text, including "", gives an empty side.
                                        when(obj.get("side_preop").toString()){
                                            "1"->side="R"
                                            "2"->side="L"
                                            else->side=""
                                        }
                                        // toInt throws NumberFormatException on an empty or
                                        // non-numeric instance, which aborts the whole lookup
                                        // through the catch; GetData2 uses toIntOrNull instead.
                                        instance=obj.get("redcap_repeat_instance").toString().toInt()
                                        // The pair is stored at its instance number: a row with
                                        // instance 2, date d and side "1" gives preopDates[2] =
                                        // [d, "R"]. preop counts rows, separately from these keys.
                                        preopDates[instance] = mutableListOf(date,side)
                                        preop+=1
                                    }
                                    else if(repeatInstrument=="phenx_audiogram_hearing_test"){
                                        // Audiogram rows raise the count, and lastPreOpEntry takes
                                        // the date of whichever such row comes last in the array.
                                        preopAudiogram+=1
                                        lastPreOpEntry.entryText=audiogramDate
                                    }
                                }
                                else if(event=="postop_status_arm_1"){
                                    val repeatInstrument = obj.get("redcap_repeat_instrument").toString()
                                    if (repeatInstrument=="postop_data"){
                                        date=obj.get("date_postop").toString()
                                        when(obj.get("side_postop").toString()){
                                            "1"->side="R"
                                            "2"->side="L"
                                            else->side=""
                                        }
                                        instance=obj.get("redcap_repeat_instance").toString().toInt()
                                        postopDates[instance] = mutableListOf(date,side)
                                        postop+=1
                                    }
                                    else if(repeatInstrument=="phenx_audiogram_hearing_test"){
                                        // Postop audiograms are counted but, unlike preop ones,
                                        // set no entry text.
                                        postopAudiogram+=1
                                    }
                                }
                                else if (event=="operation_arm_1"){
                                    val repeatInstrument = obj.get("redcap_repeat_instrument").toString()
                                    // Operation rows go through the same date, side and instance
                                    // steps as preop_data and fill surgeryDates and surgery.
                                    if (repeatInstrument=="surgical_information"){
                                        date=obj.get("date_surgery").toString()
                                        when(obj.get("side_surgery").toString()){
                                            "1"->side="R"
                                            "2"->side="L"
                                            else->side=""
                                        }
                                        instance=obj.get("redcap_repeat_instance").toString().toInt()
                                        surgeryDates[instance] = mutableListOf(date,side)
                                        surgery+=1
                                    }
                                }
                            }
                        }

                        // displayView is called from the worker thread after both the new-patient
                        // and the found branch. An exception anywhere above skips it, so the
                        // current screen stays up.
                        displayView(this@REDCapAccessManager, SelectEntry::class.java)
                    }
                } catch (e: Exception) {
                    // Every failure ends here with one toast, whether it is a network error, an
                    // HTTP error status, malformed JSON or a missing field.
                    Log.d("Exception: ", e.toString())
                    runOnUiThread { Toast.makeText(this@REDCapAccessManager, "Cannot connect to REDCap. Please check wifi.", Toast.LENGTH_SHORT).show() }
                }
                // "" when the server can't be reached
                return try { con.responseCode.toString() } catch (e: Exception) { "" } finally { con.disconnect() }
            }
        }
        // A new SendData is made on each call, since an AsyncTask instance can run only once;
        // execute is meant to be called from the main thread.
        val sendData=SendData(connection, reqParams)
        sendData.execute()
    }

    /**
     * Posts the token and checks the HTTP status, blocking the calling thread until the worker
     * finishes. Returns true only for exactly "200". Any other code, such as "403", or "" after a
     * failure shows the invalid-token toast and returns false.
     */
    fun CheckIfValidToken2(): Boolean {
        val token: String=tokenEntry.entryText
        val apiUrl : String = apiUrlEntry.entryText
        // No records[] or study ID is sent; only the token and format fields go in the body, and
        // only the status code is used.
        val reqParams="token=${token}&content=record&format=json&overwriteBehavior=normal"
        val url= URL(apiUrl)
        val connection=url.openConnection() as HttpURLConnection
        connection.requestMethod="POST"
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.doOutput = true
        // A chunk length of 0 lets HttpURLConnection pick its default chunk size, so the body is
        // streamed without a Content-Length header.
        connection.setChunkedStreamingMode(0)
        @SuppressLint("StaticFieldLeak")
        class SendData1(private val con: HttpURLConnection, private val reqParams:String) : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg params: Void): String {
                // Only the write is guarded here. The response body is never read, and
                // responseCode below fetches the status on its own.
                try{
                    OutputStreamWriter(con.outputStream).use { wr ->
                        wr.write(reqParams)
                        wr.flush()
                    }
                }
                catch (e: Exception) {
                    // A failed write is only logged, and the status check below then decides the
                    // result.
                    Log.d("Exception:", e.toString())
                }
                // "" when the server can't be reached, which never equals "200"
                return try { con.responseCode.toString() } catch (e: Exception) { "" } finally { con.disconnect() }
            }
        }
        val sendData=SendData1(connection, reqParams)
        sendData.execute()
        // get() blocks the calling thread until the queued task has run and doInBackground has
        // returned. Its InterruptedException or ExecutionException is not caught in this method.
        if (sendData.get()=="200"){
            return true
        }
        else{
            // The toast is made on the calling thread, which therefore needs a Looper, as the main
            // thread has.
            Toast.makeText(this, "Invalid token or API Url", Toast.LENGTH_SHORT).show()
            return false
        }
    }

    /**
     * Loads the same record again and fills one episode's form. The shared entryType chooses
     * PreOp, PostOp or Surgery, and selectedInstance chooses the repeat instance within it. Like
     * GetStudyIDData2, it returns as soon as the task is queued.
     */
    fun GetData2(selectedInstance: Int?) {
        val token: String=tokenEntry.entryText
        val apiUrl: String=apiUrlEntry.entryText
        val patientID:String=studyIDEntry.entryText
        // The request body is built exactly as in GetStudyIDData2, so both fetch every row of the
        // record.
        val reqParams="token=${token}&content=record&format=json&type=flat&records[0]=${URLEncoder.encode(patientID, "UTF-8")}"
        val url= URL(apiUrl)
        val connection=url.openConnection() as HttpURLConnection
        connection.requestMethod="POST"
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Like GetStudyIDData2, this POST sets doOutput to write its body.
        connection.doOutput = true
        @SuppressLint("StaticFieldLeak")
        class GetData(private val con: HttpURLConnection, private val reqParams: String, private val selectedInstance: Int?) : AsyncTask<Void, Void, String>() {
            /**
             * Runs on the worker thread and replaces the shared patientData with this response, as
             * GetStudyIDData2 does.
             */
            override fun doInBackground(vararg params: Void): String {
                try {
                    OutputStreamWriter(con.outputStream).use { wr ->
                        wr.write(reqParams)
                        wr.flush()
                    }
                    val sb = StringBuffer()
                    var line: String?
                    val bufRead = BufferedReader(InputStreamReader(con.inputStream))
                    bufRead.use {
                        while (bufRead.readLine().also{ line = it } != null) {
                            sb.append(line)
                        }
                        bufRead.close()
                        patientData = JSONArray((sb).toString())
                        var obj:JSONObject

                        // An empty array skips all filling but still reaches the navigation below,
                        // so the form opens with whatever its fields already held.
                        if (patientData!=null && patientData!!.length()>0) {
                            for (i in 0 until patientData!!.length()) {
                                obj = patientData!!.get(i) as JSONObject
                                val event = obj.get("redcap_event_name").toString()
                                val instrument = obj.get("redcap_repeat_instrument").toString()
                                // toIntOrNull gives null where this text is empty or non-numeric,
                                // so such rows do not throw here.
                                val instance=obj.get("redcap_repeat_instance").toString().toIntOrNull()   // event instance
                                // A row is used only when entryType, event and repeat instrument
                                // all agree and its instance equals selectedInstance. The
                                // comparison is Int? equality, so 2 matches 2 and null matches
                                // only null.
                                if (entryType=="PreOp" && event=="preop_status_arm_1" && instrument=="preop_data") {
                                    // With selectedInstance 2, only the preop_data row whose
                                    // redcap_repeat_instance is "2" fills the fields. If several
                                    // rows match, the later row's text wins, while CollectChecks
                                    // appends from each.
                                    if (instance==selectedInstance){
                                        // Text entries take the raw string, so a blank field in
                                        // the record sets the entry to "", whereas CollectRadio
                                        // leaves a group alone for "".
                                        dateOfEpisodeEntry.entryText=obj.get("date_preop").toString()
                                        lastPreOpEntry.entryText=obj.get("last_preop").toString()
                                        previousAttemptsEntry.entryText=obj.get("previous_surgery").toString()
                                        preWordRightEntry.entryText=obj.get("preopwrsright").toString()
                                        preWordLeftEntry.entryText=obj.get("preopwrsleft").toString()
                                        preEarPressureRightEntry.entryText=obj.get("preopmepright").toString()
                                        preEarPressureLeftEntry.entryText=obj.get("preopmepleft").toString()
                                        preComplianceRightEntry.entryText=obj.get("preopcomplianceright").toString()
                                        preComplianceLeftEntry.entryText=obj.get("preopcomplianceleft").toString()
                                        preCanalVolumeRightEntry.entryText=obj.get("preopvolright").toString()
                                        preCanalVolumeLeftEntry.entryText=obj.get("preopvolleft").toString()
                                        // Radio and checkbox groups are not cleared first: an
                                        // empty radio value keeps the old num, and checked numbers
                                        // are added to the existing nums.
                                        CollectRadio(obj, multipleGroup,"multiple_visit_today")
                                        CollectRadio(obj, sideGroup,"side_preop")
                                        CollectRadio(obj, smokerGroup,"smoker")
                                        CollectRadio(obj, pneumatisationGroup,"pneumatisation")
                                        CollectRadio(obj, valsalvaGroup,"valsalva")
                                        CollectChecks(obj, symptomsGroup,"symptoms___")
                                        CollectChecks(obj, contralateralGroup,"opposite_ear___")
                                        CollectChecks(obj, aimGroup,"aim___")
                                    }
                                }
                                else if(entryType=="PostOp" && event=="postop_status_arm_1" && instrument=="postop_data") {
                                    if (instance==selectedInstance){
                                        // The PostOp branch follows the same pattern with
                                        // postop_data keys and the side_postop radio.
                                        dateOfEpisodeEntry.entryText=obj.get("date_postop").toString()
                                        otherComplication.entryText=obj.get("other_complication").toString()
                                        postWordRightEntry.entryText=obj.get("postopwrsright").toString()
                                        postWordLeftEntry.entryText=obj.get("postopwrsleft").toString()
                                        postEarPressureRightEntry.entryText=obj.get("postopmepright").toString()
                                        postEarPressureLeftEntry.entryText=obj.get("postopmepleft").toString()
                                        postComplianceRightEntry.entryText=obj.get("postopcomplianceright").toString()
                                        postComplianceLeftEntry.entryText=obj.get("postopcomplianceleft").toString()
                                        postCanalVolumeRightEntry.entryText=obj.get("postopvolright").toString()
                                        postCanalVolumeLeftEntry.entryText=obj.get("postopvolleft").toString()
                                        CollectRadio(obj, sideGroup,"side_postop")
                                        CollectRadio(obj, otorrhoeaGroup,"postop_otorrhoea")
                                        CollectRadio(obj, prosthesisGroup,"orp_status")
                                        CollectChecks(obj, otoscopicGroup,"postop_otoscopy___")
                                        CollectChecks(obj, complicationGroup,"postop_complication___")
                                    }
                                }
                                else if(entryType=="Surgery" && event=="operation_arm_1" && instrument=="surgical_information") {
                                    if (instance==selectedInstance){
                                        dateOfEpisodeEntry.entryText=obj.get("date_surgery").toString()
                                        numeratorEntry.entryText=obj.get("nth_operation").toString()
                                        otherE_material.entryText=obj.get("other_eam_recon_mat").toString()
                                        otherO_material.entryText=obj.get("other_oblit_mat").toString()
                                        otherT_material.entryText=obj.get("other_tm_graft_mat").toString()
                                        otherT_position.entryText=obj.get("other_tm_graft_pos").toString()
                                        otherOss_material.entryText=obj.get("other_orp_mat").toString()
                                        findingsCommentsEntry.entryText=obj.get("op_findings_comment").toString()
                                        // Each group below reads one radio or checkbox field. A
                                        // missing key in this row throws and stops the fill
                                        // partway, and navigation is then skipped too.
                                        CollectRadio(obj, sideGroup,"side_surgery")
                                        CollectRadio(obj, classificationGroup,"classification")
                                        CollectRadio(obj, cholesteatomaGroup,"cholesteatoma")
                                        CollectRadio(obj, pocketLocationGroup,"pocket_location")
                                        CollectRadio(obj, pocketMobilityGroup,"pocket_mobility")
                                        CollectRadio(obj, perfSizeGroup,"perforation_size")
                                        CollectRadio(obj, dischargingGroup,"peri_operative")
                                        CollectRadio(obj, effusionGroup,"middle_ear_effusion")
                                        CollectRadio(obj, stateGroup,"s_stateofsurgery")
                                        CollectRadio(obj, approachGroup,"a_approach")
                                        CollectRadio(obj, cohenGroup,"cohen_classification")
                                        CollectRadio(obj, endoscopeLengthGroup,"length_of_endoscope")
                                        CollectRadio(obj, mastoidectomyGroup,"m_mastoid")
                                        CollectRadio(obj, earCanalGroup,"e_eam_recon")
                                        CollectRadio(obj, obliterationGroup,"o_obliteration")
                                        CollectRadio(obj, accessGroup,"a_access")
                                        CollectRadio(obj, tympanicGroup,"t_tm_repair")
                                        CollectRadio(obj, t_positionGroup,"tm_graft_position")
                                        CollectRadio(obj, ossicularGroup,"o_ossiculoplasty")
                                        CollectRadio(obj, oss_materialGroup,"orp_material")
                                        CollectRadio(obj, chordaTympaniGroup,"chorda_tympani")
                                        CollectRadio(obj, tensorTympaniGroup,"tympani_tendon_cut")
                                        CollectChecks(obj, diagnosesGroup,"diagnosis___")
                                        CollectChecks(obj, recidivismGroup,"recidivism___")
                                        CollectChecks(obj, stamGroup,"extent_cholesteatoma___")
                                        CollectChecks(obj, stage3Group,"stage3___")
                                        CollectChecks(obj, fistulaGroup,"fistula___")
                                        CollectChecks(obj, stage4Group,"stage4___")
                                        CollectChecks(obj, perfLocationGroup,"perforation_location___")
                                        CollectChecks(obj, ossicleErodedGroup,"ossicle_eroded___")
                                        CollectChecks(obj, ossicleFixedGroup,"ossicle_fixed___")
                                        CollectChecks(obj, mucosaGroup,"middle_ear_mucosa___")
                                        CollectChecks(obj, endoscopeSizeGroup,"size_of_endoscope___")
                                        CollectChecks(obj, endoscopeAngleGroup,"angle_of_endoscope___")
                                        CollectChecks(obj, e_materialGroup,"eam_recon_material___")
                                        CollectChecks(obj, o_flapGroup,"obliteration_flap___")
                                        CollectChecks(obj, o_materialGroup,"obliteration_material___")
                                        CollectChecks(obj, t_materialGroup,"tm_graft_material___")
                                    }
                                }
                            }
                        }
                        // The screen is chosen from entryType, on the worker thread. Any other
                        // value leaves the current screen shown after the fields are filled.
                        if (entryType=="PreOp"){
                            displayView(this@REDCapAccessManager, PreOpData::class.java)
                        }
                        else if (entryType=="PostOp"){
                            displayView(this@REDCapAccessManager, PostOpData::class.java)
                        }
                        else if (entryType=="Surgery"){
                            displayView(this@REDCapAccessManager, Diagnoses::class.java)
                        }
                    }
                } catch (e: Exception) {
                    // As in GetStudyIDData2, every failure shares this path, and no screen is
                    // opened.
                    Log.d("Exception", e.toString())
                    runOnUiThread { Toast.makeText(this@REDCapAccessManager, "Cannot connect to REDCap. Please check wifi.", Toast.LENGTH_SHORT).show() }
                }
                // The status code is returned and the connection is released in finally, whether
                // or not the read worked.
                return try { con.responseCode.toString() } catch (e: Exception) { "" } finally { con.disconnect() }
            }
        }
        // Each call builds a new task, and the caller does not wait for the fill to finish.
        val getData=GetData(connection, reqParams, selectedInstance)
        getData.execute()
    }
}
