/*
 * Checks the rules shared across forms on the groups and entries held in BaseCompatActivity's
 * companion, without a REDCap server. Those groups are static, so clearForms resets them and sets
 * entryType before each test. tick writes straight into a group's checks map instead of tapping
 * views. The tests cover cholesteatoma staging, group emptiness, date storage, reading ticked
 * options and audiogram values from a fetched record, the other-text rule on import and the
 * episode buttons.
 */
package belvovio

import android.widget.Button
import android.widget.DatePicker
import android.widget.TextView

import belvovio.GUIManagers.BaseCompatActivity.Companion.aimGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.complicationGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.dateOfEpisodeEntry
import belvovio.GUIManagers.BaseCompatActivity.Companion.entryType
import belvovio.GUIManagers.BaseCompatActivity.Companion.la1
import belvovio.GUIManagers.BaseCompatActivity.Companion.otherComplication
import belvovio.GUIManagers.BaseCompatActivity.Companion.ra1
import belvovio.GUIManagers.BaseCompatActivity.Companion.ra2
import belvovio.GUIManagers.BaseCompatActivity.Companion.ra7
import belvovio.GUIManagers.BaseCompatActivity.Companion.stage3Group
import belvovio.GUIManagers.BaseCompatActivity.Companion.stage4Group
import belvovio.GUIManagers.BaseCompatActivity.Companion.stamGroup
import belvovio.GUIManagers.BaseCompatActivity.Companion.symptomsGroup
import belvovio.GUIManagers.CheckGroupCustom
import belvovio.GUIManagers.CholesteatomaManager
import belvovio.GUIManagers.ImportManager
import belvovio.GUIManagers.ResetManager
import belvovio.Navigators.CreateButtons
import belvovio.OtherEntries.PreOpData

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun clearForms() {
        // Without this reset, ticks and entries from one test would still be in the static groups
        // for the next.
        ResetManager().ResetNonDemographicData()
        entryType = "PreOp"
    }

    private fun CheckGroupCustom.tick(id: Int, num: Int, checked: Boolean = true) {
        // Entries are keyed by view id as [option number, checked, label]; the label "option N" is
        // what summary lines print.
        checks[id] = listOf(num, checked, "option $num")
    }

    @Test
    fun cholesteatomaStageIsTheHighestThatApplies() {
        val stages = CholesteatomaManager()
        // With nothing ticked the stage is 1.
        assertEquals(1, stages.CollectStage())
        stamGroup.tick(R.id.t, 3)
        stamGroup.tick(R.id.s2, 2, checked = false)
        // t ticked, with s2 present but unticked, still gives stage 1.
        assertEquals(1, stages.CollectStage())
        stamGroup.tick(R.id.a, 4)
        // Ticking a as well raises the stage to 2.
        assertEquals(2, stages.CollectStage())
        stamGroup.tick(R.id.a, 4, checked = false)
        stamGroup.tick(R.id.s1, 1)
        // With a unticked again, CheckStam answers true once s1 is ticked.
        assertTrue(stages.CheckStam())
        stage3Group.tick(R.id.lf, 2)
        // A tick in stage3Group lifts the stage to 3, and one in stage4Group to 4, the highest
        // group that has a tick.
        assertEquals(3, stages.CollectStage())
        stage4Group.tick(R.id.meningitis, 1)
        assertEquals(4, stages.CollectStage())
    }

    @Test
    fun aGroupIsEmptyUntilABoxIsTicked() {
        val form = Robolectric.buildActivity(PreOpData::class.java).setup().get()
        assertTrue(form.checkGroupEmpty(symptomsGroup))
        // A number in nums with no ticked box in checks still counts as empty, so emptiness
        // follows the boxes.
        symptomsGroup.nums.add(3)
        assertTrue(form.checkGroupEmpty(symptomsGroup))
        // Tapping a real box on the form fills the group.
        form.tap(R.id.sym_otalgia)
        assertFalse(form.checkGroupEmpty(symptomsGroup))
    }

    @Test
    fun aDateIsKeptAsYearMonthDay() {
        val form = Robolectric.buildActivity(PreOpData::class.java).setup().get()
        val picker = form.findViewById<DatePicker>(R.id.date_entry)
        dateOfEpisodeEntry.entryText = "2026-03-07"
        form.InitDatePicker(R.id.date_entry, dateOfEpisodeEntry)
        // The stored 2026-03-07 is set in the picker as month index 2.
        assertEquals(listOf(2026, 2, 7), listOf(picker.year, picker.month, picker.dayOfMonth))
        picker.updateDate(2025, 10, 30)
        form.SaveDatePicker(R.id.date_entry, dateOfEpisodeEntry)
        // Saving adds one to the zero-based month and pads it to two digits: index 10 becomes 11,
        // and index 0 with day 5 becomes 2025-01-05.
        assertEquals("2025-11-30", dateOfEpisodeEntry.entryText)
        picker.updateDate(2025, 0, 5)
        form.SaveDatePicker(R.id.date_entry, dateOfEpisodeEntry)
        assertEquals("2025-01-05", dateOfEpisodeEntry.entryText)
    }

    @Test
    fun collectChecksAddsTheTickedOptionsOfTheField() {
        val form = Robolectric.buildActivity(PreOpData::class.java).setup().get()
        // 7 is already there, and it survives, so CollectChecks adds to nums rather than replacing
        // them.
        aimGroup.nums.add(7)
        // Only fields with the prefix and the value "1" count: aim___1 and aim___12 are added, "0"
        // and "" are not, and smoker lacks the prefix.
        form.CollectChecks(JSONObject("""{"aim___1": "1", "aim___2": "0", "aim___3": "", "aim___12": "1", "smoker": "1"}"""),
            aimGroup, "aim___")
        assertEquals(listOf(1, 7, 12), aimGroup.nums.sorted())
    }

    @Test
    fun collectAudiogramSetsEachFrequencyOnItsOwn() {
        val form = Robolectric.buildActivity(PreOpData::class.java).setup().get()
        // With prefix reac, only reac fields reach the ra group: reac1 gives 20 and reac7 gives
        // 60, the empty reac2 leaves ra2 null, and leac1 is not read.
        form.CollectAudiogram(JSONObject("""{"reac1": "20", "reac2": "", "reac7": "60", "leac1": "30"}"""), "ra", "reac")
        assertEquals(listOf(20, null, 60, null), listOf(ra1.num, ra2.num, ra7.num, la1.num))
    }

    @Test
    fun otherTextGoesWithTheOtherBoxOnly() {
        val (summary, summaryOther) = TextView(context) to TextView(context)
        otherComplication.entryText = "Itching"
        complicationGroup.tick(R.id.comp_vertigo, 2)
        // Other is in the group but unticked, so its text must not be sent.
        complicationGroup.tick(R.id.complication_other, 6, checked = false)
        val record = JSONObject()
        ImportManager().ImportChecksWithOther(complicationGroup, otherComplication, "Complications", "Other", "complication___",
            "other_complication", summary, summaryOther, R.id.complication_other, record)
        // An unticked option is still written, as 0, rather than left out.
        assertEquals(listOf(1, 0), listOf(record.get("complication___2"), record.get("complication___6")))
        assertFalse(record.has("other_complication"))
        // Only the labels of ticked options appear in the summary line.
        assertEquals("Complications: option 2", summary.text.toString())

        complicationGroup.tick(R.id.complication_other, 6)
        ImportManager().ImportChecksWithOther(complicationGroup, otherComplication, "Complications", "Other", "complication___",
            "other_complication", summary, summaryOther, R.id.complication_other, record)
        // Once Other is ticked, its text is both sent and shown on the second summary line.
        assertEquals("Itching", record.get("other_complication"))
        assertEquals("Other: Itching", summaryOther.text.toString())
    }

    @Test
    fun createButtonsShowsSixEpisodesAtMost() {
        val buttons = (1..6).map { Button(context) }
        // Eight episodes for six buttons: the buttons take instances 1 to 6, with date-side as
        // text and the instance number as tag.
        CreateButtons(HashMap((1..8).associateWith { listOf("2026-01-0$it", "R") }), buttons)
        assertEquals((1..6).map { "2026-01-0$it-R" }, buttons.map { it.text.toString() })
        assertEquals((1..6).toList(), buttons.map { it.tag })
        // The sixth button is drawn with the form_selected background.
        assertEquals(R.drawable.form_selected, shadowOf(buttons[5].background).createdFromResId)

        // One episode, keyed 4, fills the first button; the next button offers a new form with tag
        // 1500.
        CreateButtons(HashMap(mapOf(4 to listOf("2026-02-01", "L"))), buttons)
        assertEquals(listOf("2026-02-01-L", "Create New Form"), buttons.take(2).map { it.text.toString() })
        assertEquals(1500, buttons[1].tag)
    }
}
