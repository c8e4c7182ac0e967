/*
 * Drives one record's surgery forms screen by screen, from entry selection through the diagnosis,
 * stage, findings and procedure screens to the summary, then checks the values imported to REDCap.
 * At each step it asserts that continuing is refused with a toast until the required answers are
 * given, that conditional fields appear only after the choices that trigger them, and that going
 * back keeps earlier answers. Each screen comes from the one before it, so the taps must run in
 * this order.
 */
package belvovio

import android.app.Activity
import android.view.View

import belvovio.Navigators.SelectEntry
import belvovio.Navigators.Summary
import belvovio.Operation.ATO
import belvovio.Operation.Cholesteatoma
import belvovio.Operation.Diagnoses
import belvovio.Operation.ExtraOperativeFindings
import belvovio.Operation.ExtraSurgicalProcedures
import belvovio.Operation.ImportantSurgeryInfo
import belvovio.Operation.Perforation
import belvovio.Operation.SAMEO

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SurgeryTest {
    /**
     * The rule is placed on the getter because JUnit needs a public field or method, and a Kotlin
     * property's backing field is private.
     */
    @get:Rule
    val redcap = RedcapRunning()

    /** Continue stays on the screen with the toast until the required fields are filled. */
    private fun <T : Activity> Activity.requires(navMenu: Int, toastText: String = REQUIRED, fill: () -> Unit): T {
        // A null result means the tap left the screen in place. Only after fill runs must the same
        // tap open the next screen, and the !! fails the test if it does not.
        assertNull(nav(navMenu))
        assertEquals(toastText, toast())
        fill()
        return nav(navMenu)!!
    }

    /**
     * Gives the index, 0 to 4, of the first stage marker whose background was inflated from the
     * dark red drawable, or -1 if there is none.
     */
    private fun Activity.outlinedStage(): Int = listOf(R.id.stage0, R.id.stage1, R.id.stage2, R.id.stage3, R.id.stage4)
        .indexOfFirst { shadowOf(findViewById<View>(it).background).createdFromResId == R.drawable.rounded_rectangle_dark_red }

    @Test
    fun surgeryChainReachesRedcap() {
        val info = open<SelectEntry>(opened(lookUp("40001"))).next<Activity>(R.id.surgery)
            .next<ImportantSurgeryInfo>(R.id.form1)
        // Tapping enter with nothing answered is refused, and the nthNumber field stays hidden
        // until yes is chosen. Even then the screen still refuses until a number is typed.
        info.tap(R.id.enter_info)
        assertEquals(REQUIRED, toast())
        assertFalse(info.shown(R.id.nthNumber))
        info.tap(R.id.left, R.id.yes, R.id.enter_info)
        assertTrue(info.shown(R.id.nthNumber))
        assertEquals(REQUIRED, toast())
        info.type(R.id.nthNumber_entry, "2")
        val diagnoses = info.next<Diagnoses>(R.id.enter_info)

        // Diagnoses uses its own toast text instead of REQUIRED.
        val cholesteatoma = diagnoses.requires<Cholesteatoma>(R.id.diagnosesNavMenu, "Must select at least 1 diagnosis") {
            diagnoses.tap(R.id.cholesteatoma, R.id.perforation)
        }
        cholesteatoma.tap(R.id.s1)
        // Tapping s1 outlines stage marker 2, but the screen still blocks. Choosing the
        // classification moves the outline to 3 and shows the fistula question, which must be
        // answered before continuing.
        assertEquals(2, cholesteatoma.outlinedStage())
        assertNull(cholesteatoma.nav(R.id.cholesteatomaNavMenu))
        cholesteatoma.tap(R.id.class_flaccida, R.id.lf)
        assertEquals(3, cholesteatoma.outlinedStage())
        assertTrue(cholesteatoma.shown(R.id.fistula))
        val perforation = cholesteatoma.requires<Perforation>(R.id.cholesteatomaNavMenu) { cholesteatoma.tap(R.id.fistula2) }

        val findings = perforation.requires<ExtraOperativeFindings>(R.id.perforationNavMenu) { perforation.tap(R.id.size2, R.id.pl_ps) }
        // Back from findings gives Perforation, and back from Perforation gives Cholesteatoma.
        assertTrue(findings.nav<Activity>(R.id.extraFindingsNavMenu, R.id.navigation_back) is Perforation)
        assertTrue(perforation.nav<Activity>(R.id.perforationNavMenu, R.id.navigation_back) is Cholesteatoma)
        val sameo = findings.requires<SAMEO>(R.id.extraFindingsNavMenu) {
            findings.tap(R.id.eroded_incus, R.id.fixed_none, R.id.mucosa_normal, R.id.discharging_no, R.id.effusion_no)
        }

        sameo.tap(R.id.sos_revision, R.id.approach_transcanal, R.id.class2, R.id.size_3, R.id.angle_30, R.id.length_14,
            R.id.mastoid_up, R.id.e1, R.id.o1, R.id.flap_palva, R.id.o_pate)
        sameo.type(R.id.numerator_entry, "1")
        // Each of these fields appears only because of the options tapped just above.
        assertTrue(listOf(R.id.numerator, R.id.endoscopeSize, R.id.earCanalRecon_material, R.id.obliteration_material).all { sameo.shown(it) })
        val ato = sameo.requires<ATO>(R.id.sameoNavMenu) {
            sameo.tap(R.id.e_material_other)
            sameo.type(R.id.e_material_entry, "Fat")
        }

        // These choices show two more fields, and while they are empty the screen stays blocked.
        ato.tap(R.id.access_flap, R.id.t1, R.id.o2)
        assertTrue(ato.shown(R.id.tympanic_position) && ato.shown(R.id.ossicularMaterial))
        assertNull(ato.nav(R.id.atoNavMenu))
        ato.tap(R.id.t_fascia, R.id.t_position_other, R.id.oss_material_other)
        ato.type(R.id.t_position_entry, "Inlay")
        ato.type(R.id.oss_material_entry, "Bone cement")
        // After going back, SAMEO still shows its conditional fields. Going forward again reaches
        // the procedures screen with no further input, so the ATO answers were kept.
        val sameoAgain = ato.nav<SAMEO>(R.id.atoNavMenu, R.id.navigation_back)!!
        assertTrue(listOf(R.id.numerator, R.id.endoscopeSize, R.id.earCanalRecon_material, R.id.obliteration_material).all { sameoAgain.shown(it) })
        val procedures = sameoAgain.nav<ATO>(R.id.sameoNavMenu)!!.nav<ExtraSurgicalProcedures>(R.id.atoNavMenu)!!

        val summary = procedures.requires<Summary>(R.id.extraProceduresNavMenu) { procedures.tap(R.id.chorda_kept, R.id.tensor_no) }
        // The summary shows sections only for the diagnoses that were chosen.
        assertTrue(summary.shown(R.id.cholesteatoma) && summary.shown(R.id.perforation) && !summary.shown(R.id.retraction_pocket))
        assertTrue(summary.shows().containsAll(listOf("Other tympanic membrane position: Inlay",
            "Other ossiculoplasty material: Bone cement", "Other ear canal reconstruction material: Fat")))
        val row = summary.importToRedcap().row("operation_arm_1", "surgical_information")
        // Typed text is passed through as entered, for example nthNumber "2", "Fat" and "Inlay".
        // The two 1s among the three diagnosis checkbox columns match the two diagnoses tapped.
        assertEquals(listOf("2", "1", "2", "1", "0", "1", "2", "3", "1", "2", "1", "1", "Fat", "4", "Inlay", "4", "5", "Bone cement", "0"),
            row.values("side_surgery", "multiple_visit_today", "nth_episode_today", "diagnosis___1", "diagnosis___2",
                "diagnosis___3", "classification", "stage_of_cholesteatoma", "fistula___2", "perforation_size", "nth_operation",
                "eam_recon_material___4", "other_eam_recon_mat", "tm_graft_position", "other_tm_graft_pos", "o_ossiculoplasty",
                "orp_material", "other_orp_mat", "tympani_tendon_cut"))
    }
}
