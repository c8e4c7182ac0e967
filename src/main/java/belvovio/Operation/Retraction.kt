/*
 * Records the retraction pocket's location and mobility, each as one radio choice. Back goes to
 * Cholesteatoma when it is checked in the diagnoses, and to Diagnoses otherwise. Continue needs
 * both choices, then goes to Perforation if that diagnosis is checked, or else straight to
 * ExtraOperativeFindings.
 */
package belvovio.Operation

import android.os.Bundle

import com.google.android.material.bottomnavigation.BottomNavigationView

import belvovio.GUIManagers.BaseCompatActivity
import belvovio.R

class Retraction : BaseCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_retraction)
        val mNavigation = findViewById<BottomNavigationView>(R.id.retractionNavMenu)
        mNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        InitRadioGroup(pocketLocationGroup)
        InitRadioGroup(pocketMobilityGroup)
    }

    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_back -> {
                // The !! throws if cholesteatoma has no key in checks; a null or false entry at
                // index 1 falls through to Diagnoses.
                if (diagnosesGroup.checks[R.id.cholesteatoma]!![1] == true) {
                    displayView(Cholesteatoma::class.java)
                } else {
                    displayView(Diagnoses::class.java)
                }
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_continue -> {
                if(pocketLocationGroup.num == null ||
                    pocketMobilityGroup.num == null) {
                    displayToast("Please fill out all required (*) fields")
                    return@OnNavigationItemSelectedListener false
                }
                // Perforation is the next screen only when it was diagnosed; otherwise it is
                // skipped, so a retraction pocket alone leads straight to the extra findings.
                if (diagnosesGroup.checks[R.id.perforation]!![1] == true) {
                    displayView(Perforation::class.java)
                } else {
                    displayView(ExtraOperativeFindings::class.java)
                }
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }
}
