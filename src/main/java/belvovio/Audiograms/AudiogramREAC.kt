package belvovio.Audiograms

import android.os.Bundle

import com.google.android.material.bottomnavigation.BottomNavigationView

import belvovio.GUIManagers.BaseCompatActivity
import belvovio.OtherEntries.PostOpData
import belvovio.OtherEntries.PreOpData
import belvovio.R

/**
 * One audiogram screen: one ear and conduction, whose seven frequency groups share the two-letter
 * prefix InitAudiogram looks for. The screens run REAC, LEAC, REBC, LEBC; back from the first and
 * continue from the last return to the pre-op or post-op form that opened them.
 */
open class AudiogramScreen(private val layout: Int, private val prefix: String,
                           private val previous: Class<*>?, private val next: Class<*>?) : BaseCompatActivity() {

    /**
     * The date is saved before either move, so going back keeps it as well as going on.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        // Only the first screen holds the audiogram's date
        if (previous == null) SaveDatePicker(R.id.date_entry, dateAudiogram)
        when (item.itemId) {
            // A null previous marks the first screen, whose back leads to the entry form.
            R.id.navigation_back -> displayView(previous ?: entryForm())
            R.id.navigation_continue -> {
                if (next == null) {
                    // Only continuing from the last screen marks the audiogram entered. Going back
                    // from any screen leaves the flag as it was.
                    if (entryType == "PreOp") preopAudiogramEntered = true else postopAudiogramEntered = true
                }
                displayView(next ?: entryForm())
            }
            else -> return@OnNavigationItemSelectedListener false
        }
        // True keeps the tapped item selected. Unknown items return false above.
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout)
        findViewById<BottomNavigationView>(R.id.audiogramNavMenu).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // Only the first screen's layout has date_entry.
        if (previous == null) InitDatePicker(R.id.date_entry, dateAudiogram)
        InitAudiogram(prefix)
    }

    /**
     * Any entryType other than "PreOp" leads to the post-op form.
     */
    private fun entryForm(): Class<*> = if (entryType == "PreOp") PreOpData::class.java else PostOpData::class.java
}

/**
 * The chain is REAC → LEAC → REBC → LEBC. The prefixes ra, la, rb, lb must match the box ids in
 * each layout.
 */
class AudiogramREAC : AudiogramScreen(R.layout.activity_audiogram_reac, "ra", null, AudiogramLEAC::class.java)
class AudiogramLEAC : AudiogramScreen(R.layout.activity_audiogram_leac, "la", AudiogramREAC::class.java, AudiogramREBC::class.java)
class AudiogramREBC : AudiogramScreen(R.layout.activity_audiogram_rebc, "rb", AudiogramLEAC::class.java, AudiogramLEBC::class.java)
class AudiogramLEBC : AudiogramScreen(R.layout.activity_audiogram_lebc, "lb", AudiogramREBC::class.java, null)
