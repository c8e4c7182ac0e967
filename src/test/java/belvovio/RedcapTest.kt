/*
 * Covers the screens that talk to REDCap: the login token check, study ID lookup, fetching an
 * episode's form, importing a summary and the end screen. Each test runs against the local server
 * from RedcapRunning, mostly seeded with the patient rows below. Several tests then stop the
 * server to check the wifi or import toast and that no screen opens. Lookup, form fetch and import
 * run in background tasks, so assertions go through opened and toastAfterTap, which wait for them.
 */
package belvovio

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText

import belvovio.AccountManager.PasswordManager
import belvovio.GUIManagers.BaseCompatActivity
import belvovio.Navigators.EndScreen
import belvovio.Navigators.SelectEntry
import belvovio.Navigators.SelectForm
import belvovio.Navigators.Summary
import belvovio.Operation.Diagnoses
import belvovio.OtherEntries.Demographics
import belvovio.OtherEntries.PreOpData
import belvovio.REDCapAccessers.ImportData
import belvovio.REDCapAccessers.StudyID

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RedcapTest {
    /**
     * One patient with a demography row and one instance each of pre-op, pre-op audiogram and
     * surgery; there is no post-op row, so the post-op count below is 0.
     */
    private val patient = """[
        {"study_id": "10001", "redcap_event_name": "demography_form_arm_1", "month_of_birth": "03/1980", "sex": 2},
        {"study_id": "10001", "redcap_event_name": "preop_status_arm_1", "redcap_repeat_instrument": "preop_data",
         "redcap_repeat_instance": 1, "date_preop": "2026-01-10", "side_preop": 1, "preopwrsright": "88", "symptoms___1": 1},
        {"study_id": "10001", "redcap_event_name": "preop_status_arm_1", "redcap_repeat_instrument": "phenx_audiogram_hearing_test",
         "redcap_repeat_instance": 1, "date_of_audiogram": "2026-01-09"},
        {"study_id": "10001", "redcap_event_name": "operation_arm_1", "redcap_repeat_instrument": "surgical_information",
         "redcap_repeat_instance": 1, "date_surgery": "2026-03-01", "side_surgery": 2, "diagnosis___3": 1}]"""

    @get:Rule
    val redcap = RedcapRunning()

    @Test
    fun logInOpensStudyIDOnlyWhenRedcapAcceptsTheToken() {
        val cm = PasswordManager()
        // Both accounts point at the server's URL; only the first carries a token the server
        // accepts.
        cm.add("accepted", arrayListOf("pass", Redcap.OTHER_TOKEN, PasswordManager.TEST_API_URL))
        cm.add("refused", arrayListOf("pass", "NOT0A0TOKEN", PasswordManager.TEST_API_URL))
        cm.saveToFile(RuntimeEnvironment.getApplication())

        assertEquals(StudyID::class.java.name, openedScreen(logIn("accepted", "pass")))
        // PasswordManager's check blocks on execute().get(), so the refusal is settled when the
        // tap returns and nothing was started.
        assertNull(shadowOf(logIn("refused", "pass")).nextStartedActivity)
        // The same credentials lookUp logs in with.
        assertEquals(StudyID::class.java.name, openedScreen(logIn("83497", "36782")))

        Redcap.stop()
        // With the server gone, the connection throws, access() answers false, and the login
        // screen shows the wifi toast instead of opening StudyID.
        assertNull(shadowOf(logIn("83497", "36782")).nextStartedActivity)
        assertEquals("Cannot connect to REDCap. Please check wifi.", toast())
    }

    @Test
    fun lookUpAStudyID() {
        Redcap.import(patient)
        // A four-character ID is refused with a toast and opens nothing.
        val studyId = lookUp("1234")
        assertEquals("StudyID must be 5 characters or longer", toast())
        assertNull(shadowOf(studyId).nextStartedActivity)

        studyId.type(R.id.studyID, "10001")
        studyId.tap(R.id.enter_id)
        assertEquals(SelectEntry::class.java.name, openedScreen(studyId))
        assertEquals("Patient found!", toast())
        // Episode counts from the seeded rows: one pre-op, one surgery, no post-op and one pre-op
        // audiogram.
        assertEquals(listOf(1, 1, 0, 1), listOf(BaseCompatActivity.preop, BaseCompatActivity.surgery,
            BaseCompatActivity.postop, BaseCompatActivity.preopAudiogram))
        // Episode dates are keyed by instance number, with side 1 shown as R and side 2 as L.
        assertEquals(listOf("2026-01-10", "R"), BaseCompatActivity.preopDates[1])
        assertEquals(listOf("2026-03-01", "L"), BaseCompatActivity.surgeryDates[1])
        assertEquals("03/1980", BaseCompatActivity.monthEntry.entryText)

        // An ID REDCap has no rows for still opens SelectEntry, as a new patient.
        studyId.type(R.id.studyID, "99999")
        studyId.tap(R.id.enter_id)
        assertEquals(SelectEntry::class.java.name, openedScreen(studyId))
        assertEquals("Creating New Patient!", toast())

        Redcap.stop()
        // toastAfterTap fails if the toast is already shown when the tap returns, so this also
        // checks that the lookup runs in the background.
        assertEquals("Cannot connect to REDCap. Please check wifi.", studyId.toastAfterTap(R.id.enter_id))
        assertNull(shadowOf(studyId).nextStartedActivity)
    }

    @Test
    fun pickAnEpisodeFetchesItsForm() {
        Redcap.import(patient)
        val selectEntry = open<SelectEntry>(opened(lookUp("10001")))
        val selectForm = selectEntry.next<SelectForm>(R.id.preop)
        val forms = listOf(R.id.form1, R.id.form2, R.id.form6).map { selectForm.findViewById<Button>(it) }
        // Only the seeded instance gets a button labelled date-side; the remaining buttons offer a
        // new form.
        assertEquals(listOf("2026-01-10-R", "Create New Form", "Create New Form"), forms.map { it.text.toString() })

        val preop = selectForm.next<PreOpData>(R.id.form1)
        assertEquals("88", preop.findViewById<EditText>(R.id.preWord_right_entry).text.toString())
        assertTrue(preop.findViewById<CheckBox>(R.id.right).isChecked)
        assertTrue(preop.findViewById<CheckBox>(R.id.sym_hearing).isChecked)

        // form2 starts a new episode: instance 2, with the word score reset rather than carrying
        // 88 over from form1.
        selectForm.next<PreOpData>(R.id.form2)
        assertEquals(2, BaseCompatActivity.instance)
        assertEquals("", BaseCompatActivity.preWordRightEntry.entryText)

        val diagnoses = selectEntry.next<SelectForm>(R.id.surgery).next<Diagnoses>(R.id.form1)
        // diagnosis___3 in the seeded surgery row comes back as the ticked perforation box.
        assertTrue(diagnoses.findViewById<CheckBox>(R.id.perforation).isChecked)

        Redcap.stop()
        assertEquals("Cannot connect to REDCap. Please check wifi.", selectForm.toastAfterTap(R.id.form1))
        assertNull(shadowOf(selectForm).nextStartedActivity)
    }

    @Test
    fun importSendsTheSummaryToRedcap() {
        val demographics = open<SelectEntry>(opened(lookUp("20002"))).next<Demographics>(R.id.demographics)
        demographics.type(R.id.month_entry, "05/1990")
        demographics.tap(R.id.female, R.id.rf_cleft)
        val summary = demographics.nav<Summary>(R.id.demoNavMenu)!!
        val importData = summary.nav<ImportData>(R.id.summaryNavMenu)!!

        assertEquals("Import Successful!", importData.toastAfterTap(R.id.import_btn))
        assertEquals(EndScreen::class.java.name, openedScreen(importData))
        val row = Redcap.export("20002").getJSONObject(0)
        assertEquals(listOf("05/1990", "2", "1"), listOf("month_of_birth", "sex", "risk_factors___2").map { row.getString(it) })

        // The screens read the token from tokenEntry, so changing it makes REDCap refuse the
        // import with 403, shown after the colon.
        BaseCompatActivity.tokenEntry.entryText = "REVOKED"
        assertEquals("Import not successful: 403", importData.toastAfterTap(R.id.import_btn))
        Redcap.stop()
        // With no server there is no status code, so the message ends at the colon.
        assertEquals("Import not successful: ", importData.toastAfterTap(R.id.import_btn))
    }

    @Test
    fun endScreenStartsTheNextEntry() {
        Redcap.import(patient)
        open<SelectEntry>(opened(lookUp("10001")))
        // A second pre-op instance added after the lookup; samePatient has to fetch again to count
        // 2.
        Redcap.import("""[{"study_id": "10001", "redcap_event_name": "preop_status_arm_1", "redcap_repeat_instrument": "preop_data",
            "redcap_repeat_instance": 2, "date_preop": "2026-02-10", "side_preop": 2}]""")
        val end = Robolectric.buildActivity(EndScreen::class.java).setup().get()
        end.tap(R.id.samePatient)
        assertEquals(SelectEntry::class.java.name, openedScreen(end))
        assertEquals(2, BaseCompatActivity.preop)

        end.tap(R.id.diffPatient)
        assertEquals(StudyID::class.java.name, openedScreen(end))
        // diffPatient also clears the study ID for the next patient.
        assertEquals("", BaseCompatActivity.studyIDEntry.entryText)
    }
}
