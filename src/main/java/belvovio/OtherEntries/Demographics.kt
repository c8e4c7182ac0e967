/*
 * Collects the demographic answers on one screen and routes the bottom bar's Back and Continue
 * items. onCreate fills the four text fields and the two groups through the Init calls. On either
 * button, the listener first writes the four text fields back through SaveTextField. Back then
 * goes to SelectEntry without any check, while Continue reaches Summary only when the required
 * answers are present.
 */
package belvovio.OtherEntries

import android.os.Bundle
import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import belvovio.GUIManagers.BaseCompatActivity
import belvovio.Navigators.SelectEntry
import belvovio.Navigators.Summary
import belvovio.R

class Demographics : BaseCompatActivity() {
    /**
     * Returning true marks the tapped item as selected in the bar. Every path that does not
     * navigate ends at the final return false.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener{
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.getItemId()) {
                R.id.navigation_back -> {
                    // Saved before leaving, so text typed here gets a save call even though Back
                    // skips validation.
                    SaveTextField(R.id.month_entry, monthEntry)
                    SaveTextField(R.id.rf_other_text, otherRiskFactor)
                    SaveTextField(R.id.other_diagnoses_entry, diagnosesEntry)
                    SaveTextField(R.id.comments_entry, demoCommentsEntry)
                    displayView(SelectEntry::class.java)
                    return true
                }
                R.id.navigation_continue -> {
                    SaveTextField(R.id.month_entry, monthEntry)
                    SaveTextField(R.id.rf_other_text, otherRiskFactor)
                    SaveTextField(R.id.other_diagnoses_entry, diagnosesEntry)
                    SaveTextField(R.id.comments_entry, demoCommentsEntry)

                    // The saves above come first because this check reads monthEntry.entryText.
                    // Required are a month text, a gender choice (genderGroup.num not null) and at
                    // least one risk factor. The other-risk-factor, diagnoses and comments fields
                    // may stay empty.
                    if (monthEntry.entryText != "" && genderGroup.num != null && !checkGroupEmpty(riskFactorsGroup)) {
                        // Month is expected as MM/YYYY
                        if (monthEntry.entryText.length == 7 && monthEntry.entryText.get(2).toString() == "/") {
                            // Reached only when the text is seven characters long with "/" third,
                            // so there are always two characters to read. Months 01 to 12 pass;
                            // "00", "13" or two characters that aren't a number do not.
                            if (monthEntry.entryText.subSequence(0,2).toString().toIntOrNull() in 1..12) {
                                // Only the two month characters are tested, so "03/2021" and
                                // "03/abcd" both pass, while "3/2021" fails on length.
                                displayView(Summary::class.java)
                                return true
                            }
                        }
                        // Reached when a month is typed but fails the MM/YYYY test. Like the outer
                        // else, it then falls through to return false.
                        displayToast("Please fill out all required (*) fields")
                    } else {
                        displayToast("Please fill out all required (*) fields")
                    }
                }
            }
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // findViewById and the InitTextField calls take view ids from activity_demographics, so
        // they follow setContentView.
        setContentView(R.layout.activity_demographics)
        val navMenu = findViewById<BottomNavigationView>(R.id.demoNavMenu)
        navMenu.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        InitTextField(R.id.month_entry, monthEntry)
        InitTextField(R.id.rf_other_text, otherRiskFactor)
        InitTextField(R.id.other_diagnoses_entry, diagnosesEntry)
        InitTextField(R.id.comments_entry, demoCommentsEntry)

        InitRadioGroup(genderGroup)
        InitCheckGroup(riskFactorsGroup)
    }
}
