/*
 * Collects the extra operative findings: three check groups, two radio groups and a free-text
 * comment, set up in onCreate and read back in the bottom navigation listener. Back picks the
 * previous screen from the diagnoses selections in the order perforation, retraction pocket,
 * cholesteatoma, then Diagnoses. Continue goes to SAMEO only when every group is filled.
 */
package belvovio.Operation

import android.os.Bundle

import com.google.android.material.bottomnavigation.BottomNavigationView

import belvovio.GUIManagers.BaseCompatActivity
import belvovio.R

class ExtraOperativeFindings : BaseCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_extra_operative_findings)
        val mNavigation = findViewById<BottomNavigationView>(R.id.extraFindingsNavMenu)
        mNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        InitCheckGroup(ossicleErodedGroup)
        InitCheckGroup(ossicleFixedGroup)
        InitCheckGroup(mucosaGroup)
        InitRadioGroup(dischargingGroup)
        InitRadioGroup(effusionGroup)
        InitTextField(R.id.extra_comments_entry, findingsCommentsEntry)
    }


    /**
     * This is a property, so it already exists when onCreate registers it. Returning true lets the
     * navigation view select the tapped item; returning false leaves it unselected.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_back -> {
                // The comment is saved before any branching, so it is kept whichever screen comes
                // next, and on continue it is kept even when validation fails.
                SaveTextField(R.id.extra_comments_entry, findingsCommentsEntry)
                // The !! throws if the perforation id has no entry in checks, and only an entry
                // exactly true at index 1 counts.
                if (diagnosesGroup.checks[R.id.perforation]!![1] == true) {
                    displayView(Perforation::class.java)
                } else if (diagnosesGroup.checks[R.id.retraction_pocket]!![1] == true) {
                    displayView(Retraction::class.java)
                } else if (diagnosesGroup.checks[R.id.cholesteatoma]!![1] == true) {
                    displayView(Cholesteatoma::class.java)
                } else {
                    displayView(Diagnoses::class.java)
                }
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_continue -> {
                SaveTextField(R.id.extra_comments_entry, findingsCommentsEntry)
                if (checkGroupEmpty(ossicleErodedGroup) ||
                    checkGroupEmpty(ossicleFixedGroup) ||
                    checkGroupEmpty(mucosaGroup) ||
                    dischargingGroup.num == null ||
                    effusionGroup.num == null) {
                    displayToast("Please fill out all required (*) fields")
                    return@OnNavigationItemSelectedListener false
                } else {
                    displayView(SAMEO::class.java)
                    return@OnNavigationItemSelectedListener true
                }

            }
        }
        // Any other item id ends up here and is not selected.
        false
    }
}
