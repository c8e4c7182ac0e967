/*
 * Walks the demographics, pre-op and post-op forms end to end against the local REDCap server that
 * RedcapRunning starts around each test. Each test looks a study ID up, fills a form and checks
 * that continuing without the required fields shows REQUIRED and opens nothing. It then reads the
 * lines the Summary screen shows and the exported row REDCap holds once the summary is imported.
 * Each test uses its own study ID.
 */
package belvovio

import android.app.Activity
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText

import belvovio.Audiograms.AudiogramLEAC
import belvovio.Audiograms.AudiogramLEBC
import belvovio.Audiograms.AudiogramREAC
import belvovio.Audiograms.AudiogramREBC
import belvovio.Navigators.SelectEntry
import belvovio.Navigators.SelectForm
import belvovio.Navigators.Summary
import belvovio.OtherEntries.Demographics
import belvovio.OtherEntries.PostOpData
import belvovio.OtherEntries.PreOpData

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormsTest {
    @get:Rule
    val redcap = RedcapRunning()

    /** Looks the patient up and picks an entry type on SelectEntry. */
    private fun <T : Activity> entry(studyID: String, entry: Int): T = open<SelectEntry>(opened(lookUp(studyID))).next(entry)

    @Test
    fun demographicsNeedAMonthAGenderAndARiskFactor() {
        val demographics = entry<Demographics>("30001", R.id.demographics)
        // nav answers null when selecting the item starts no screen, which is how a refused
        // continue shows here.
        assertNull(demographics.nav(R.id.demoNavMenu))
        assertEquals(REQUIRED, toast())
        demographics.tap(R.id.female, R.id.rf_cleft, R.id.rf_other)
        demographics.type(R.id.rf_other_text, "Smoking parent")
        // Each of these is refused while 05/1990 below passes: month 13, month 00, a one-digit
        // month and a month padded with a space.
        for (month in listOf("13/2000", "1/2000", "00/2000", " 5/2000")) {
            demographics.type(R.id.month_entry, month)
            assertNull(demographics.nav(R.id.demoNavMenu))
            assertEquals(REQUIRED, toast())
        }
        demographics.type(R.id.month_entry, "05/1990")
        val summary = demographics.nav<Summary>(R.id.demoNavMenu)!!
        assertEquals(listOf("Month of Birth (MM/YYYY): 05/1990", "Gender: Female", "Risk Factors: Cleft palate, Other",
            "Other Risk Factor: Smoking parent"), summary.shows())
        val row = summary.importToRedcap().row("demography_form_arm_1")
        // Female is sent as sex 2, and each risk factor is its own field: cleft is
        // risk_factors___2 and other is ___6, while ___1, never ticked, is sent as 0.
        assertEquals(listOf("05/1990", "2", "1", "1", "0", "Smoking parent"),
            row.values("month_of_birth", "sex", "risk_factors___2", "risk_factors___6", "risk_factors___1", "other_risk"))
    }

    @Test
    fun preopWithAnAudiogramReachesRedcap() {
        val preop = entry<SelectForm>("30002", R.id.preop).next<PreOpData>(R.id.form1)
        // DatePicker months are zero-based, so (2026, 4, 4) is 4 May and reaches REDCap below as
        // 2026-05-04.
        preop.findViewById<DatePicker>(R.id.date_entry).updateDate(2026, 4, 4)
        preop.type(R.id.preWord_right_entry, "92")
        // A word score alone does not let the form continue; the side, symptom and smoker answers
        // ticked next are what let it reach Summary later.
        assertNull(preop.nav(R.id.preopNavMenu))
        assertEquals(REQUIRED, toast())
        preop.tap(R.id.right, R.id.sym_tinnitus, R.id.smoker_no)

        val reac = preop.next<AudiogramREAC>(R.id.enter_audiogram)
        // Back from REAC, the first audiogram screen, returns to the pre-op form that opened it.
        assertTrue(reac.nav<PreOpData>(R.id.audiogramNavMenu, R.id.navigation_back) is PreOpData)
        reac.findViewById<DatePicker>(R.id.date_entry).updateDate(2026, 4, 3)
        // ra1_20 ticks 20 in REAC's first frequency group, and ra7_60 ticks 60 in its seventh;
        // they are exported as reac1 = 20 and reac7 = 60.
        reac.tap(R.id.ra1_20, R.id.ra7_60)
        val leac = reac.nav<AudiogramLEAC>(R.id.audiogramNavMenu)!!
        leac.tap(R.id.la2_30)
        val rebc = leac.nav<AudiogramREBC>(R.id.audiogramNavMenu)!!
        rebc.tap(R.id.rb3_10)
        val lebc = rebc.nav<AudiogramLEBC>(R.id.audiogramNavMenu)!!
        lebc.tap(R.id.lb4_40)
        // Continue from LEBC, the last screen, returns to the pre-op form, and the word score
        // typed before the audiogram is still there.
        val back = lebc.nav<PreOpData>(R.id.audiogramNavMenu)!!
        assertEquals("92", back.findViewById<EditText>(R.id.preWord_right_entry).text.toString())

        val summary = back.nav<Summary>(R.id.preopNavMenu)!!
        assertTrue(summary.shows().containsAll(listOf("Smoker: No", "Symptoms: Tinnitus", "Word recognition score (right ear): 92")))
        val rows = summary.importToRedcap()
        // Instance 1 because this is the new patient's first pre-op episode; side 1 is right,
        // tinnitus is symptoms___4, and smoker "No" is sent as 0.
        assertEquals(listOf("2026-05-04", "1", "1", "92", "1", "0", "0"), rows.row("preop_status_arm_1", "preop_data")
            .values("date_preop", "side_preop", "redcap_repeat_instance", "preopwrsright", "symptoms___4", "symptoms___1", "smoker"))
        // The audiogram is a separate repeating instrument in the same event, dated from month
        // index 4; lebc5 was never ticked and comes back as an empty string.
        assertEquals(listOf("1", "2026-05-03", "20", "60", "30", "10", "40", ""),
            rows.row("preop_status_arm_1", "phenx_audiogram_hearing_test")
                .values("redcap_repeat_instance", "date_of_audiogram", "reac1", "reac7", "leac2", "rebc3", "lebc4", "lebc5"))
    }

    @Test
    fun postopNeedsSideOtorrhoeaAndAFinding() {
        val postop = entry<SelectForm>("30003", R.id.postop).next<PostOpData>(R.id.form1)
        // Side and otorrhoea alone are refused; the otoscopy finding and complication ticked next
        // let continue reach Summary.
        postop.tap(R.id.left, R.id.otorrhoea_yes)
        assertNull(postop.nav(R.id.postopNavMenu))
        assertEquals(REQUIRED, toast())
        postop.tap(R.id.oto_perforation, R.id.complication_other)
        postop.type(R.id.complication_other_text, "Itching")

        val summary = postop.nav<Summary>(R.id.postopNavMenu)!!
        assertTrue(summary.shows().containsAll(listOf("Otoscopic appearance: Perforation", "Complications: Other",
            "Other Complications: Itching")))
        // Left is sent as side 2, where the pre-op test sent 1 for right.
        assertEquals(listOf("2", "1", "1", "1", "Itching"), summary.importToRedcap().row("postop_status_arm_1", "postop_data")
            .values("side_postop", "postop_otorrhoea", "postop_otoscopy___2", "postop_complication___6", "other_complication"))
    }

    @Test
    fun aFetchedEpisodeShowsAsLoaded() {
        // Seeds an existing pre-op episode before the lookup, so form1 opens filled in rather than
        // blank.
        Redcap.import("""[{"study_id": "30004", "redcap_event_name": "preop_status_arm_1", "redcap_repeat_instrument": "preop_data",
            "redcap_repeat_instance": 1, "date_preop": "2026-01-10", "side_preop": 2, "smoker": 1, "symptoms___3": 1,
            "aim___2": 1, "preopvolleft": "1.2"}]""")
        val preop = entry<SelectForm>("30004", R.id.preop).next<PreOpData>(R.id.form1)
        assertTrue(listOf(R.id.left, R.id.smoker_yes, R.id.sym_otalgia, R.id.aim_hearing).all { preop.findViewById<CheckBox>(it).isChecked })
        val picker = preop.findViewById<DatePicker>(R.id.date_entry)
        // The stored 2026-01-10 is shown in the picker as month index 0.
        assertEquals(listOf(2026, 0, 10), listOf(picker.year, picker.month, picker.dayOfMonth))

        val summary = preop.nav<Summary>(R.id.preopNavMenu)!!
        assertTrue(summary.shows().containsAll(listOf("Smoker: Yes", "Symptoms: Otalgia", "Aim: Hearing improvement",
            "Ear canal volume (left ear): 1.2")))
        // Importing again keeps instance 1 and the fetched ear canal volume, so the episode is
        // updated rather than added as a second instance.
        assertEquals(listOf("1", "2", "1.2"), summary.importToRedcap().row("preop_status_arm_1", "preop_data")
            .values("redcap_repeat_instance", "side_preop", "preopvolleft"))
    }
}
