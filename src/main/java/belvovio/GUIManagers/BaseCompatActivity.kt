/*
 * Shared base for the app's form screens. The companion object holds every form value as
 * process-wide state: text entries, radio groups, check groups, counters and date maps. A value
 * set on one screen is therefore still there when another activity starts. GetStudyIDData posts to
 * the REDCap API given by tokenEntry and apiUrlEntry, counts the patient's existing pre-op,
 * surgery and post-op instances, then opens SelectEntry. GetData copies one chosen instance into
 * the shared fields and opens the form that matches entryType. Init* methods copy stored values
 * onto views after a layout exists, Save* methods and click handlers copy them back, and import,
 * reset and display calls are forwarded to helper objects.
 */
package belvovio.GUIManagers

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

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
 * Subclassed by each screen so they all read and write the same companion fields; the Init/Save
 * helpers use findViewById, so they only work on the subclass's own layout once it is set.
 */
open class BaseCompatActivity : AppCompatActivity() {

    /**
     * These are instance properties, so a fresh set of helpers is constructed with every activity
     * instance, unlike the companion fields, which are shared.
     */
    val im = ImportManager()
    val rm = ResetManager()
    val rcm = REDCapAccessManager()
    val em = EntryManager()
    val cm = CholesteatomaManager()

    /**
     * Static state that lives as long as the process and is shared by every screen. GetStudyIDData
     * and GetData write to it from AsyncTask background threads while the UI thread reads it.
     */
    companion object {

        // Read afresh each time a request is built, so these must be filled before any REDCap
        // call; studyIDEntry selects the one record fetched.
        val tokenEntry = EntryTextCustom()
        val apiUrlEntry = EntryTextCustom()
        val studyIDEntry = EntryTextCustom()
        var instance = 1
        // Set true by GetStudyIDData only when a demography_form_arm_1 row is present in the
        // response.
        var demographics = false
        // Recomputed from the response by GetStudyIDData, which first resets them to 0. preop,
        // postop and surgery count repeat-instrument rows, and preopAudiogram/postopAudiogram
        // count audiogram rows within the pre-op and post-op events.
        var preop = 0
        var postop = 0
        var surgery = 0
        var preopAudiogramEntered = false
        var postopAudiogramEntered = false
        var preopAudiogram = 0
        var postopAudiogram = 0
        var newEntry = false
        // Keyed by redcap_repeat_instance. Each value is [date, side], where side is "R" for code
        // "1", "L" for code "2" and "" otherwise; for example instance 2 with side code "1"
        // becomes 2 -> [date, "R"].
        var preopDates = HashMap<Int, List<String>>()
        var surgeryDates = HashMap<Int, List<String>>()
        var postopDates = HashMap<Int, List<String>>()
        // Most recent JSON array returned by REDCap for the current study ID; each GetStudyIDData
        // or GetData call replaces it.
        var patientData : JSONArray? = null
        // Selects which rows GetData copies and which screen it opens: "PreOp", "PostOp" or
        // "Surgery". With any other value nothing is copied and no screen is opened.
        var entryType : String? = null


        // Each entry holds the string shown in, or saved from, one EditText or DatePicker. Values
        // from REDCap are stored in their toString() form.
        val dateOfEpisodeEntry = EntryTextCustom()
        val multipleSurgeriesEntry = EntryTextCustom()
        val monthEntry = EntryTextCustom()
        val otherRiskFactor = EntryTextCustom()
        val diagnosesEntry = EntryTextCustom()
        val demoCommentsEntry = EntryTextCustom()

        val lastPreOpEntry = EntryTextCustom()
        val previousAttemptsEntry = EntryTextCustom()
        val preWordRightEntry = EntryTextCustom()
        val preWordLeftEntry = EntryTextCustom()
        val preEarPressureRightEntry = EntryTextCustom()
        val preEarPressureLeftEntry = EntryTextCustom()
        val preComplianceRightEntry = EntryTextCustom()
        val preComplianceLeftEntry = EntryTextCustom()
        val preCanalVolumeRightEntry = EntryTextCustom()
        val preCanalVolumeLeftEntry = EntryTextCustom()

        val numeratorEntry = EntryTextCustom()
        val otherE_material = EntryTextCustom()
        val otherO_material = EntryTextCustom()
        val otherT_material = EntryTextCustom()
        val otherT_position = EntryTextCustom()
        val otherOss_material = EntryTextCustom()
        val findingsCommentsEntry = EntryTextCustom()

        val otherComplication = EntryTextCustom()
        val postWordRightEntry = EntryTextCustom()
        val postWordLeftEntry = EntryTextCustom()
        val postEarPressureRightEntry = EntryTextCustom()
        val postEarPressureLeftEntry = EntryTextCustom()
        val postComplianceRightEntry = EntryTextCustom()
        val postComplianceLeftEntry = EntryTextCustom()
        val postCanalVolumeRightEntry = EntryTextCustom()
        val postCanalVolumeLeftEntry = EntryTextCustom()

        val dateAudiogram = EntryTextCustom()

        // Each group is constructed with its own name. Only the audiogram groups are looked up by
        // that name, in CollectAudiogram and InitAudiogram.
        val sideGroup = RadioGroupCustom("sideGroup")
        val multipleGroup = RadioGroupCustom("multipleGroup")
        val genderGroup = RadioGroupCustom("genderGroup")
        val smokerGroup = RadioGroupCustom("smokerGroup")
        val pneumatisationGroup = RadioGroupCustom("pneumatisationGroup")
        val valsalvaGroup = RadioGroupCustom("valsalvaGroup")
        val cholesteatomaGroup = RadioGroupCustom("cholesteatoma")
        val classificationGroup = RadioGroupCustom("classification")
        val effusionGroup = RadioGroupCustom("effusionGroup")
        val dischargingGroup = RadioGroupCustom("dischargingGroup")
        val stateGroup = RadioGroupCustom("stateGroup")
        val approachGroup = RadioGroupCustom("approachGroup")
        val cohenGroup = RadioGroupCustom("cohenGroup")
        val endoscopeLengthGroup = RadioGroupCustom("endoscopeLengthGroup")
        val mastoidectomyGroup = RadioGroupCustom("mastoidectomyGroup")
        val earCanalGroup = RadioGroupCustom("earCanalGroup")
        val obliterationGroup = RadioGroupCustom("obliterationGroup")
        val accessGroup = RadioGroupCustom("accessGroup")
        val tympanicGroup = RadioGroupCustom("tympanicGroup")
        val t_positionGroup = RadioGroupCustom("t_positionGroup")
        val ossicularGroup = RadioGroupCustom("ossicularGroup")
        val oss_materialGroup = RadioGroupCustom("oss_materialGroup")
        val pocketLocationGroup = RadioGroupCustom("pocketLocationGroup")
        val pocketMobilityGroup = RadioGroupCustom("pocketMobilityGroup")
        val perfSizeGroup = RadioGroupCustom("perfSizeGroup")
        val chordaTympaniGroup = RadioGroupCustom("chordaTympaniGroup")
        val tensorTympaniGroup = RadioGroupCustom("tensorTympaniGroup")
        val otorrhoeaGroup = RadioGroupCustom("otorrhoeaGroup")
        val prosthesisGroup = RadioGroupCustom("prosthesisGroup")

        // Audiogram groups are named as a two-letter prefix plus a digit 1–7. InitAudiogram
        // matches on the first two characters, and CollectAudiogram matches on prefix + the key's
        // last digit, so renaming either part breaks both lookups.
        val ra1 = RadioGroupCustom("ra1")
        val ra2 = RadioGroupCustom("ra2")
        val ra3 = RadioGroupCustom("ra3")
        val ra4 = RadioGroupCustom("ra4")
        val ra5 = RadioGroupCustom("ra5")
        val ra6 = RadioGroupCustom("ra6")
        val ra7 = RadioGroupCustom("ra7")

        val la1 = RadioGroupCustom("la1")
        val la2 = RadioGroupCustom("la2")
        val la3 = RadioGroupCustom("la3")
        val la4 = RadioGroupCustom("la4")
        val la5 = RadioGroupCustom("la5")
        val la6 = RadioGroupCustom("la6")
        val la7 = RadioGroupCustom("la7")

        val rb1 = RadioGroupCustom("rb1")
        val rb2 = RadioGroupCustom("rb2")
        val rb3 = RadioGroupCustom("rb3")
        val rb4 = RadioGroupCustom("rb4")
        val rb5 = RadioGroupCustom("rb5")
        val rb6 = RadioGroupCustom("rb6")
        val rb7 = RadioGroupCustom("rb7")

        val lb1 = RadioGroupCustom("lb1")
        val lb2 = RadioGroupCustom("lb2")
        val lb3 = RadioGroupCustom("lb3")
        val lb4 = RadioGroupCustom("lb4")
        val lb5 = RadioGroupCustom("lb5")
        val lb6 = RadioGroupCustom("lb6")
        val lb7 = RadioGroupCustom("lb7")

        // Only groups in this list are searched by CollectAudiogram and InitAudiogram, so an
        // audiogram group left out of it is never loaded or shown.
        val lst_radioGroups = listOf(sideGroup, multipleGroup, genderGroup, smokerGroup, pneumatisationGroup,
            valsalvaGroup, cholesteatomaGroup, classificationGroup, effusionGroup, dischargingGroup,
            stateGroup, approachGroup, cohenGroup, endoscopeLengthGroup, mastoidectomyGroup, earCanalGroup,
            obliterationGroup, accessGroup, tympanicGroup, t_positionGroup, ossicularGroup, oss_materialGroup,
            pocketLocationGroup, pocketMobilityGroup, perfSizeGroup, chordaTympaniGroup, tensorTympaniGroup,
            otorrhoeaGroup, prosthesisGroup, ra1, ra2, ra3, ra4, ra5, ra6, ra7,
            la1, la2, la3, la4, la5, la6, la7, rb1, rb2, rb3, rb4, rb5, rb6, rb7,
            lb1, lb2, lb3, lb4, lb5, lb6, lb7)

        val riskFactorsGroup = CheckGroupCustom("riskFactorsGroup")
        val symptomsGroup = CheckGroupCustom("symptomsGroup")
        val aimGroup = CheckGroupCustom("aimGroup")
        val contralateralGroup = CheckGroupCustom("contralateralGroup")

        val diagnosesGroup = CheckGroupCustom("diagnosesGroup")
        val stamGroup = CheckGroupCustom("stamGroup")
        val recidivismGroup = CheckGroupCustom("recidivismGroup")
        val stage3Group = CheckGroupCustom("stage3Group")
        val fistulaGroup = CheckGroupCustom("fistulaGroup")
        val stage4Group = CheckGroupCustom("stage4Group")
        val perfLocationGroup = CheckGroupCustom("perfLocationGroup")
        val ossicleErodedGroup = CheckGroupCustom("ossicleErodedGroup")
        val ossicleFixedGroup = CheckGroupCustom("ossicleFixedGroup")
        val mucosaGroup = CheckGroupCustom("mucosaGroup")
        val endoscopeSizeGroup = CheckGroupCustom("endoscopeSizeGroup")
        val endoscopeAngleGroup = CheckGroupCustom("endoscopeAngleGroup")
        val e_materialGroup = CheckGroupCustom("e_materialGroup")
        val o_flapGroup = CheckGroupCustom("o_flapGroup")
        val o_materialGroup = CheckGroupCustom("o_materialGroup")
        val t_materialGroup = CheckGroupCustom("t_materialGroup")
        val otoscopicGroup = CheckGroupCustom("otoscopicGroup")
        val complicationGroup = CheckGroupCustom("complicationGroup")

        val lst_checkGroups = listOf(riskFactorsGroup, symptomsGroup, aimGroup, contralateralGroup,
            diagnosesGroup, stamGroup, recidivismGroup, stage3Group, fistulaGroup, stage4Group,
            perfLocationGroup, ossicleErodedGroup, ossicleFixedGroup, mucosaGroup, endoscopeSizeGroup,
            endoscopeAngleGroup, e_materialGroup, o_flapGroup, o_materialGroup, t_materialGroup, otoscopicGroup,
            complicationGroup)
        // Lets code that has no activity instance navigate. This overload and the instance
        // overloads further down all delegate to DisplayManager.
        fun displayView(oldView: Context, newView: Class<*>) {
            DisplayManager.displayView(oldView, newView)
        }
    }
    /**
     * Left empty, so the system back button does nothing on any screen derived from this class;
     * screens move only through displayView.
     */
    override fun onBackPressed() {
    }

    /**
     * Mutable holder that lets a companion val keep one text value whose contents change. It
     * starts as "", which InitDatePicker treats as no date.
     */
    class EntryTextCustom {
        var entryText : String = ""
    }

    /**
     * Stores a REDCap radio value as the group's selected number; for example "sex":"2" sets num
     * to 2. An empty string leaves the previous num in place, and a non-numeric value sets num to
     * null. JSONObject.get throws JSONException when the variable is absent, which ends the
     * caller's loop in its catch block.
     */
    fun CollectRadio(dict: JSONObject, group: RadioGroupCustom, variable: String) {
        if (dict.get(variable) != "") {
            group.num = dict.get(variable).toString().toIntOrNull()
        }
    }

    /**
     * Reads REDCap's flat checkbox export, where each option is its own key ending in _<code> and
     * holds "1" when ticked. For variable "aim___", keys aim___1="1", aim___3="0" and aim___4="1"
     * add 1 and 4. New codes are appended, so any codes already in nums are kept alongside them.
     */
    fun CollectChecks(dict: JSONObject, group: CheckGroupCustom, variable: String) {
        val keys = dict.keys()
        val lst = ArrayList<Int>()
        while (keys.hasNext()) {
            val key = keys.next()
            // Substring match: any key containing the variable text counts, not only keys that
            // start with it.
            if (key.contains(variable)) {
                if (dict.get(key).toString().toIntOrNull() == 1) {
                    // The text after the last underscore must parse as an integer; otherwise toInt
                    // throws and the whole load ends in the caller's catch.
                    val num = key.substringAfterLast("_").toInt()
                    lst.add(num)
                }
            }
        }
        group.nums.addAll(lst)
    }

    /**
     * addToDic is the key's last digit, the frequency, so "reac3" sets only the group named "ra3".
     */
    fun CollectAudiogram(dict: JSONObject, name: String, variable: String) {
        val keys = dict.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key.contains(variable)) {
                // Only the key's final character is read. A non-digit gives null, so name + "null"
                // matches no group and that value is dropped.
                val addToDic = key.last().toString().toIntOrNull()
                // An empty value leaves the group's earlier selection; a non-integer value makes
                // toInt throw.
                if (dict.get(key).toString() != "") {
                    for (radio in lst_radioGroups) {
                            if (radio.name == name + addToDic) {
                                radio.num = dict.get(key).toString().toInt()
                            }
                        }
                    }
                }
            }
        }


    /**
     * Starts the request and returns at once. The counters, date maps and demographic fields are
     * filled later on a worker thread, which then opens SelectEntry itself, so callers must not
     * read them right after this returns.
     */
    fun GetStudyIDData() {
        // Load all data associated with a patient
        val token = tokenEntry.entryText
        val url = apiUrlEntry.entryText
        // The study ID goes into records[0], so only that one record is asked for. It is
        // URL-encoded, so a space, '+' or '&' in it reaches REDCap as typed.
        val postData = "token=" + token + "&content=record&format=json&type=flat&records[0]=" + URLEncoder.encode(studyIDEntry.entryText, "UTF-8")
        // URL() throws MalformedURLException here, on the calling thread and before any task
        // starts, when apiUrlEntry is empty or not a valid URL.
        val con = URL(url).openConnection() as HttpURLConnection
        //Create connection
        con.requestMethod = "POST"
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Required so a POST body can be written; the request is only sent when doInBackground
        // opens outputStream.
        con.doOutput = true

        // Local class declared inside the method, so it can call runOnUiThread and refer to
        // this@BaseCompatActivity, while doInBackground runs off the UI thread.
        class SendData(private val con: HttpURLConnection, private val reqParams: String) : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg voids: Void): String {
                try {
                    // Closing the writer through use completes the request body before the
                    // response is read.
                    OutputStreamWriter(con.outputStream).use { wr ->
                        wr.write(reqParams)
                        wr.flush()
                    }
                    // Lines are joined without their line breaks before parsing. inputStream
                    // throws IOException for an HTTP error status, which is handled by the catch
                    // below.
                    BufferedReader(InputStreamReader(con.inputStream)).use { reader ->
                        val buffer = StringBuffer()
                        var line: String? = reader.readLine()
                        while (line != null) {
                            buffer.append(line)
                            line = reader.readLine()
                        }
                        reader.close()
                        // JSONArray throws JSONException when the body is not a JSON array; that
                        // also lands in the catch below.
                        patientData = JSONArray(buffer.toString())
                        // With an empty array only the toast runs: the counters and date maps keep
                        // the values from any earlier patient until the next non-empty load.
                        if (patientData == null || patientData!!.length() <= 0) {
                            // A toast must be created on the UI thread, hence runOnUiThread from
                            // inside doInBackground.
                            runOnUiThread { Toast.makeText(this@BaseCompatActivity, "Creating New Patient!", Toast.LENGTH_SHORT).show() }
                        }
                        else {
                            runOnUiThread { Toast.makeText(this@BaseCompatActivity, "Patient found!", Toast.LENGTH_SHORT).show() }
                            // Reset pre/postop dates and N to process all data anew
                            preopDates.clear()
                            postopDates.clear()
                            surgeryDates.clear()
                            postop = 0
                            preop = 0
                            surgery = 0
                            demographics = false
                            preopAudiogram = 0
                            postopAudiogram = 0
                            // One JSON object per event/instrument row of the flat export. Rows
                            // are sorted by redcap_event_name, then by redcap_repeat_instrument.
                            // For example, event preop_status_arm_1, instrument preop_data,
                            // instance 3 and side_preop "2" store preopDates[3] = [date, "L"] and
                            // raise preop by 1.
                            for (i in 0 until patientData!!.length()) {
                                val dic = patientData!!.get(i) as JSONObject
                                val event = dic.get("redcap_event_name")
                                // Read for every row, whatever its event. JSONObject.get throws on
                                // a missing key, which aborts the whole loop.
                                val d = (dic.get("date_of_audiogram")).toString()
                                if (event == "demography_form_arm_1") {
                                    demographics = true
                                    monthEntry.entryText = dic.get("month_of_birth").toString()
                                    diagnosesEntry.entryText = dic.get("other_diagnoses_text").toString()
                                    demoCommentsEntry.entryText = dic.get("comments").toString()
                                    otherRiskFactor.entryText = dic.get("other_risk").toString()
                                    CollectRadio(dict = dic, group = genderGroup, variable = "sex")
                                    // Risk factors are appended to riskFactorsGroup.nums without
                                    // clearing it first.
                                    CollectChecks(dict = dic, group = riskFactorsGroup, variable = "risk_factors___")

                                } else if (event == "preop_status_arm_1") {

                                    if (dic.get("redcap_repeat_instrument").toString() == "preop_data") {
                                        val date_preop = dic.get("date_preop").toString()
                                        val side = when (dic.get("side_preop").toString()) {
                                            "1" -> "R"
                                            "2" -> "L"
                                            else -> ""
                                        }
                                        val repeat = dic.get("redcap_repeat_instance").toString().toInt()
                                        // put replaces any entry already stored under the same
                                        // instance number, but preop still increases, so preop
                                        // counts rows rather than distinct keys.
                                        preopDates.put(repeat, mutableListOf(date_preop, side))
                                        preop += 1
                                    }
                                    else if (dic.get("redcap_repeat_instrument").toString() == "phenx_audiogram_hearing_test") {
                                        preopAudiogram += 1
                                        // Rows are handled in response order, so lastPreOpEntry
                                        // ends as the audiogram date of the last pre-op audiogram
                                        // row returned.
                                        lastPreOpEntry.entryText = d
                                    }

                                } else if (event == "postop_status_arm_1") {

                                    if (dic.get("redcap_repeat_instrument").toString() == "postop_data") {
                                        val date_postop = dic.get("date_postop").toString()
                                        val side = when (dic.get("side_postop").toString()) {
                                            "1" -> "R"
                                            "2" -> "L"
                                            else -> ""
                                        }
                                        val repeat = dic.get("redcap_repeat_instance").toString().toInt()
                                        postopDates.put(repeat, mutableListOf(date_postop, side))
                                        postop += 1
                                    }
                                    else if (dic.get("redcap_repeat_instrument").toString() == "phenx_audiogram_hearing_test") {
                                        // Post-op audiogram rows only raise the counter; unlike
                                        // pre-op, no date is kept.
                                        postopAudiogram += 1
                                    }

                                } else if (event == "operation_arm_1") {
                                    if (dic.get("redcap_repeat_instrument").toString() == "surgical_information") {
                                        val date_surgery = dic.get("date_surgery").toString()
                                        val side = when (dic.get("side_surgery").toString()) {
                                            "1" -> "R"
                                            "2" -> "L"
                                            else -> ""
                                        }
                                        val repeat = dic.get("redcap_repeat_instance").toString().toInt()
                                        surgeryDates.put(repeat, mutableListOf(date_surgery, side))
                                        surgery += 1
                                    }
                                }
                            }
                        }

                        // Reached for both new and existing patients, on the worker thread, after
                        // all counters are set, so SelectEntry sees the reloaded values.
                        displayView(this@BaseCompatActivity, SelectEntry::class.java)
                    }
                }
                catch (e: Exception) {
                    // Every failure ends here: connection, HTTP error status, JSON parsing or a
                    // missing key. The result is a log line and a toast, with no navigation;
                    // fields set before the failure stay changed.
                    Log.d("Exception: ", e.toString())
                    runOnUiThread { displayToast("Cannot connect to REDCap. Please check wifi.") }
                }
                // "" when REDCap can't be reached
                return try { con.responseCode.toString() } catch (e: Exception) { "" } finally { con.disconnect() }
            }
        }
        // execute() queues the task on AsyncTask's serial executor, and this method returns before
        // the response arrives.
        SendData(con, postData).execute()
    }

    /**
     * Blocks the caller through get() until the server answers, then returns true only when the
     * status is exactly "200". Any other status, or an exception (which yields ""), shows a toast
     * and returns false.
     */
    fun CheckIfValidToken() : Boolean {
        val token = tokenEntry.entryText
        val url = apiUrlEntry.entryText
        // Request records to check that the token and API URL are accepted
        val postData = "token=" + token + "&content=record&format=json&overwriteBehavior=normal"
        val con = URL(url).openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        con.doOutput = true
        // Chunked mode with the default chunk size streams the body instead of buffering it to
        // compute Content-Length.
        con.setChunkedStreamingMode(0)

        class SendData1(private val con: HttpURLConnection, private val reqParams: String) : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg voids: Void): String {
                try {
                    OutputStreamWriter(con.outputStream).use { wr ->
                        wr.write(reqParams)
                        wr.flush()
                    }
                    // Reading responseCode waits for the response headers; the response body is
                    // never read here.
                    return con.responseCode.toString()
                }
                catch (e: Exception) {
                    Log.d("Exception", e.toString())
                }
                return ""
            }
        }
        val sendData = SendData1(con, postData)
        sendData.execute()
        // get() waits on the calling thread for doInBackground to finish, so the UI thread is held
        // until REDCap replies when this is called from it.
        val v = sendData.get()
        if (v == "200") {
            return true
        }
        else {
            Toast.makeText(this, "Invalid token or API Url", Toast.LENGTH_SHORT).show()
            return false
        }
    }

    /**
     * selectedInstance is compared with each row's redcap_repeat_instance parsed by toIntOrNull,
     * so null matches only rows whose instance is empty or non-numeric. Radio groups keep their
     * old value where the row's field is empty, and check groups are appended to; clearing them
     * beforehand is left to the caller.
     */
    fun GetData(selectedInstance: Int?) {
        // Get all data associated with a given patient and episode
        val token = tokenEntry.entryText
        val url = apiUrlEntry.entryText
        // Same single-record request as GetStudyIDData.
        val postData = "token=" + token + "&content=record&format=json&type=flat&records[0]=" + URLEncoder.encode(studyIDEntry.entryText, "UTF-8")
        val con = URL(url).openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        con.doOutput = true

        // This local class has the same name as the enclosing method. Inside the method, GetData
        // names the class, so the execute call at the end builds the task rather than recursing.
        class GetData(private val con: HttpURLConnection, private val reqParams: String, private val selectedInstance: Int?) : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg voids: Void): String {
                try {
                    OutputStreamWriter(con.outputStream).use { wr ->
                        wr.write(reqParams)
                        wr.flush()
                    }
                    BufferedReader(InputStreamReader(con.inputStream)).use { reader ->
                        val buffer = StringBuffer()
                        var line: String? = reader.readLine()
                        while (line != null) {
                            buffer.append(line)
                            line = reader.readLine()
                        }
                        reader.close()
                        patientData = JSONArray(buffer.toString())
                        // Unlike GetStudyIDData, no counters or date maps change here; only rows
                        // of the instrument matching entryType and the chosen instance are copied.
                        if (patientData != null && patientData!!.length() > 0) {
                            for (i in 0 until patientData!!.length()) {
                                val dic = patientData!!.get(i) as JSONObject
                                val event = dic.get("redcap_event_name").toString()
                                val instrument = dic.get("redcap_repeat_instrument").toString()
                                val repeat = dic.get("redcap_repeat_instance").toString().toIntOrNull()
                                // With entryType "PreOp" and selectedInstance 2, only the
                                // preop_data row whose redcap_repeat_instance is "2" fills the
                                // fields; every other instance and event is passed over.
                                if (entryType == "PreOp" && event == "preop_status_arm_1" && instrument == "preop_data") {
                                    if (repeat==selectedInstance) {
                                        dateOfEpisodeEntry.entryText = dic.get("date_preop").toString()
                                        lastPreOpEntry.entryText = dic.get("last_preop").toString()
                                        previousAttemptsEntry.entryText = dic.get("previous_surgery").toString()
                                        preWordRightEntry.entryText = dic.get("preopwrsright").toString()
                                        preWordLeftEntry.entryText = dic.get("preopwrsleft").toString()
                                        preEarPressureRightEntry.entryText = dic.get("preopmepright").toString()
                                        preEarPressureLeftEntry.entryText = dic.get("preopmepleft").toString()
                                        preComplianceRightEntry.entryText = dic.get("preopcomplianceright").toString()
                                        preComplianceLeftEntry.entryText = dic.get("preopcomplianceleft").toString()
                                        preCanalVolumeRightEntry.entryText = dic.get("preopvolright").toString()
                                        preCanalVolumeLeftEntry.entryText = dic.get("preopvolleft").toString()

                                        CollectRadio(dic, multipleGroup, "multiple_visit_today")
                                        CollectRadio(dic, sideGroup, "side_preop")
                                        CollectRadio(dic, smokerGroup, "smoker")
                                        CollectRadio(dic, pneumatisationGroup, "pneumatisation")
                                        CollectRadio(dic, valsalvaGroup, "valsalva")
                                        CollectChecks(dic, symptomsGroup, "symptoms___")
                                        CollectChecks(dic, contralateralGroup, "opposite_ear___")
                                        CollectChecks(dic, aimGroup, "aim___")
                                    }

                                }
                                else if (entryType == "PostOp" && event == "postop_status_arm_1" && instrument == "postop_data") {
                                    if (repeat==selectedInstance) {
                                        dateOfEpisodeEntry.entryText = dic.get("date_postop").toString()
                                        otherComplication.entryText = dic.get("other_complication").toString()
                                        postWordRightEntry.entryText = dic.get("postopwrsright").toString()
                                        postWordLeftEntry.entryText = dic.get("postopwrsleft").toString()
                                        postEarPressureRightEntry.entryText = dic.get("postopmepright").toString()
                                        postEarPressureLeftEntry.entryText = dic.get("postopmepleft").toString()
                                        postComplianceRightEntry.entryText = dic.get("postopcomplianceright").toString()
                                        postComplianceLeftEntry.entryText = dic.get("postopcomplianceleft").toString()
                                        postCanalVolumeRightEntry.entryText = dic.get("postopvolright").toString()
                                        postCanalVolumeLeftEntry.entryText = dic.get("postopvolleft").toString()

                                        // sideGroup is shared by all three entry types, so it
                                        // holds the side of whichever instance was loaded last.
                                        CollectRadio(dic, sideGroup, "side_postop")
                                        CollectRadio(dic, otorrhoeaGroup, "postop_otorrhoea")
                                        CollectRadio(dic, prosthesisGroup, "orp_status")
                                        CollectChecks(dic, otoscopicGroup, "postop_otoscopy___")
                                        CollectChecks(dic, complicationGroup, "postop_complication___")

                                    }
                                }
                                else if (entryType == "Surgery" && event == "operation_arm_1" && instrument == "surgical_information") {

                                    if (repeat==selectedInstance) {
                                        dateOfEpisodeEntry.entryText = dic.get("date_surgery").toString()
                                        numeratorEntry.entryText = dic.get("nth_operation").toString()
                                        otherE_material.entryText = dic.get("other_eam_recon_mat").toString()
                                        otherO_material.entryText = dic.get("other_oblit_mat").toString()
                                        otherT_material.entryText = dic.get("other_tm_graft_mat").toString()
                                        otherT_position.entryText = dic.get("other_tm_graft_pos").toString()
                                        otherOss_material.entryText = dic.get("other_orp_mat").toString()
                                        findingsCommentsEntry.entryText = dic.get("op_findings_comment").toString()

                                        CollectRadio(dic, sideGroup, "side_surgery")
                                        CollectRadio(dic, classificationGroup, "classification")
                                        CollectRadio(dic, cholesteatomaGroup, "cholesteatoma")
                                        CollectRadio(dic, pocketLocationGroup, "pocket_location")
                                        CollectRadio(dic, pocketMobilityGroup, "pocket_mobility")
                                        CollectRadio(dic, perfSizeGroup, "perforation_size")
                                        CollectRadio(dic, dischargingGroup, "peri_operative")
                                        CollectRadio(dic, effusionGroup, "middle_ear_effusion")
                                        CollectRadio(dic, stateGroup, "s_stateofsurgery")
                                        CollectRadio(dic, approachGroup, "a_approach")
                                        CollectRadio(dic, cohenGroup, "cohen_classification")
                                        CollectRadio(dic, endoscopeLengthGroup, "length_of_endoscope")
                                        CollectRadio(dic, mastoidectomyGroup, "m_mastoid")
                                        CollectRadio(dic, earCanalGroup, "e_eam_recon")
                                        CollectRadio(dic, obliterationGroup, "o_obliteration")
                                        CollectRadio(dic, accessGroup, "a_access")
                                        CollectRadio(dic, tympanicGroup, "t_tm_repair")
                                        CollectRadio(dic, t_positionGroup, "tm_graft_position")
                                        CollectRadio(dic, ossicularGroup, "o_ossiculoplasty")
                                        CollectRadio(dic, oss_materialGroup, "orp_material")
                                        CollectRadio(dic, chordaTympaniGroup, "chorda_tympani")
                                        CollectRadio(dic, tensorTympaniGroup, "tympani_tendon_cut")

                                        CollectChecks(dic, diagnosesGroup, "diagnosis___")
                                        CollectChecks(dic, recidivismGroup, "recidivism___")
                                        CollectChecks(dic, stamGroup, "extent_cholesteatoma___")
                                        CollectChecks(dic, stage3Group, "stage3___")
                                        CollectChecks(dic, fistulaGroup, "fistula___")
                                        CollectChecks(dic, stage4Group, "stage4___")
                                        CollectChecks(dic, perfLocationGroup, "perforation_location___")
                                        CollectChecks(dic, ossicleErodedGroup, "ossicle_eroded___")
                                        CollectChecks(dic, ossicleFixedGroup, "ossicle_fixed___")
                                        CollectChecks(dic, mucosaGroup, "middle_ear_mucosa___")
                                        CollectChecks(dic, endoscopeSizeGroup, "size_of_endoscope___")
                                        CollectChecks(dic, endoscopeAngleGroup, "angle_of_endoscope___")
                                        CollectChecks(dic, e_materialGroup, "eam_recon_material___")
                                        CollectChecks(dic, o_flapGroup, "obliteration_flap___")
                                        CollectChecks(dic, o_materialGroup, "obliteration_material___")
                                        CollectChecks(dic, t_materialGroup, "tm_graft_material___")
                                    }
                                }
                            }
                        }
                        // Runs even when no row matched, for example for a new instance, so the
                        // form opens with whatever the shared fields already hold.
                        if (entryType == "PreOp") {
                            displayView(this@BaseCompatActivity, PreOpData::class.java)
                        }
                        else if (entryType == "PostOp") {
                            displayView(this@BaseCompatActivity, PostOpData::class.java)
                        }
                        else if (entryType == "Surgery") {
                            displayView(this@BaseCompatActivity, Diagnoses::class.java)
                        }
                    }
                }
                catch (e: Exception) {
                    // On failure the form is not opened, but fields copied before the exception
                    // stay changed.
                    Log.d("Exception", e.toString())
                    runOnUiThread { displayToast("Cannot connect to REDCap. Please check wifi.") }
                }
                // The status is read once the body has been consumed, and disconnect runs in
                // finally whether or not reading the status succeeds.
                return try { con.responseCode.toString() } catch (e: Exception) { "" } finally { con.disconnect() }
            }
        }
        // Runs asynchronously; this method returns before any field is filled.
        GetData(con, postData, selectedInstance).execute()
    }

    /**
     * Enforces a single choice by hand: every other button registered in the group is unchecked,
     * and the group's num becomes the clicked button's number.
     */
    fun RadioOnClick(button: RadioButtonCustom, radioGroup: RadioGroupCustom) {
        for (b in radioGroup.buttons.keys) {
            if (b!=button) {
                b.isChecked = false
            }
        }
        radioGroup.num = button.num
    }

    /**
     * Keeps two records in step. checks maps the box's view id to [num, checked flag, name], and
     * nums lists the ticked codes. Ticking adds num even if a load already put it there; unticking
     * calls removeAll, which drops every element equal to num.
     */
    fun CheckOnClick(button: CheckBoxCustom, checkGroup: CheckGroupCustom) {
        if (button.isChecked) {
            checkGroup.checks.put(button.id, mutableListOf(button.num, true, button.name))
            checkGroup.nums.add(button.num)
        }
        else {
            checkGroup.checks.put(button.id, mutableListOf(button.num, false, button.name))
            checkGroup.nums.removeAll(listOf(button.num))
        }
    }

    /**
     * Looks only at the checked flag in checks, not at nums. Codes loaded by CollectChecks
     * therefore count only after InitCheckGroup has copied them into checks.
     */
    fun checkGroupEmpty(group: CheckGroupCustom) : Boolean {
        var isEmpty = true
        for (key in group.checks.keys) {
            if (group.checks[key]!![1] == true) {
                isEmpty = false
            }
        }
        return isEmpty
    }

    /**
     * Call after the layout is set, since findViewById needs the button views to exist. A null num
     * leaves every button as the layout set it, and no button is unchecked here.
     */
    fun InitRadioGroup(group: RadioGroupCustom) {
        if (group.num != null) {
            for (btn in group.buttons.keys) {
                if (btn.num == group.num) {
                    findViewById<RadioButtonCustom>(btn.id).isChecked = true
                }
            }
        }
    }

    /**
     * A box is ticked when its code is in nums, or when its stored flag is already true. The first
     * case also writes true back into checks so checkGroupEmpty sees it. Boxes are never unticked
     * here, and checks must already hold entries for the group's box ids.
     */
    fun InitCheckGroup(group: CheckGroupCustom) {
        for (key in group.checks.keys) {
            val box = findViewById<CheckBoxCustom>(key)
            if (group.checks[key]!![0] in group.nums) {
                Log.d("here", diagnosesGroup.nums.toString())
                group.checks.put(key, mutableListOf(group.checks[key]!![0], true, group.checks[key]!![2]))
                box.isChecked = true
            }
            else if (group.checks[key]!![1] == true) {
                box.isChecked = true
            }
        }
    }

    fun InitTextField(id: Int, field: EntryTextCustom) {
        val box = findViewById<EditText>(id)
        // REDCap values loaded through toString() are shown exactly as stored.
        box.setText(field.entryText)
    }

    /**
     * Expects the yyyy-MM-dd form that SaveDatePicker writes: characters 0–3 give the year, 5–6
     * the month and 8–9 the day. Text that is shorter or non-numeric at those positions throws.
     */
    fun InitDatePicker(id: Int, field: EntryTextCustom) {
        val picker = findViewById<DatePicker>(id)
        val date = field.entryText
        if (date != "") {
            val day = date.subSequence(8, 10).toString().toInt()
            val month = date.subSequence(5, 7).toString().toInt()
            val year = date.subSequence(0, 4).toString().toInt()
            Log.d("hey", day.toString() + month.toString() + year.toString())
            // DatePicker months are 0-based, so month 3 in the text becomes 2 here; a null
            // listener means no change callback is attached.
            picker.init(year, month-1, day, null)
        }

    }

    /**
     * name is a two-letter prefix: "ra" selects ra1 to ra7 out of all groups in lst_radioGroups. A
     * button is checked when its name, parsed as an integer, equals the group's num, so audiogram
     * buttons need numeric names.
     */
    fun InitAudiogram(name: String) {
        for (r in lst_radioGroups) {
            if (r.name!!.substring(0, 2) == name) {
                if (r.num != null) {
                    for (btn in r.buttons.keys) {
                        if (btn.name!!.toInt() == r.num) {
                            findViewById<RadioButtonCustom>(btn.id).isChecked = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the picker as yyyy-MM-dd with zero padding, the form InitDatePicker parses. For
     * example, picker month 0 and day 5 in year Y give "Y-01-05".
     */
    fun SaveDatePicker(id: Int, field: EntryTextCustom) {
        val picker = findViewById<DatePicker>(id)
        val day = picker.dayOfMonth
        val month = picker.month
        val year = picker.year
        var monthStr = (month+1).toString()
        monthStr = if (monthStr.length == 1) {
            "0$monthStr"
        } else {monthStr}

        var dayStr = day.toString()
        dayStr = if (dayStr.length == 1) {
            "0$dayStr"
        } else {dayStr}
        field.entryText = "$year-$monthStr-$dayStr"
    }

    /**
     * The shared field only changes when this is called, so edits not saved this way are never
     * seen by other screens.
     */
    fun SaveTextField(id: Int, field: EntryTextCustom) {
        val box = findViewById<EditText>(id)
        field.entryText = box.text.toString()
    }

    /**
     * Thin forwards that let subclasses call helper logic as their own methods; each passes its
     * arguments on unchanged.
     */
    fun ChangeBorderColours(stage: View, otherStages: Array<View>) {
        cm.ChangeBorderColours(stage, otherStages)
    }

    fun CollectStage() : Int {
        return cm.CollectStage()
    }

    /**
     * The Import* methods pass each record and target field straight to im, unchanged.
     */
    fun ImportText(entryText: EntryTextCustom, title: String, variable: String, summary: TextView, record: JSONObject) {
        im.ImportText(entryText, title, variable, summary, record)
    }

    fun ImportRadio(group: RadioGroupCustom, title: String, variable: String, summary: TextView, record: JSONObject) {
        im.ImportRadio(group, title, variable, summary, record)
    }

    fun ImportChecks(group: CheckGroupCustom, title: String, variable: String, summary: TextView, record: JSONObject) {
        im.ImportChecks(group, title, variable, summary, record)
    }

    fun ImportChecksWithOther(group: CheckGroupCustom, otherText: EntryTextCustom, title1: String, title2: String, variable1: String, variable2: String, summary: TextView, summaryOther: TextView, id: Int, record: JSONObject){
        im.ImportChecksWithOther(group, otherText, title1, title2, variable1, variable2, summary, summaryOther, id, record)
    }

    fun ImportRadioWithOther(group: RadioGroupCustom, otherText: EntryTextCustom, title1: String, title2: String, variable1: String, variable2: String, summary: TextView, summaryOther: TextView, id: Int, record: JSONObject) {
        im.ImportRadioWithOther(group, otherText, title1, title2, variable1, variable2, summary, summaryOther, id, record)
    }

    fun ImportAudiogram(record: JSONObject) {
        im.ImportAudiogram(record)
    }

    /**
     * The Reset* methods forward to rm, with no state handled in this class.
     */
    fun ResetInstances() {
        rm.ResetInstances()
    }

    fun ResetAudiogram() {
        rm.ResetAudiogram()
    }

    fun ResetNonDemographicData() {
        rm.ResetNonDemographicData()
    }

    fun ResetPatient() {
        rm.ResetPatient()
    }

    fun ResetData() {
        rm.ResetData()
    }

    /**
     * Overload for callers passing a different Context; the one-argument form below uses this
     * activity.
     */
    fun displayView(oldView: Context, newView: Class<*>) {
        DisplayManager.displayView(oldView, newView)
    }

    fun displayView(newView: Class<*>) {
        DisplayManager.displayView(this, newView)
    }

    /**
     * Inside the request tasks this is only reached through runOnUiThread, so the toast is created
     * on the UI thread.
     */
    fun displayToast(text: String) {
        DisplayManager.displayToast(this, text)
    }
}
