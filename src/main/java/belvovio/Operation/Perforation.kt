/*
 * Records the perforation size in a radio group and its location in a check group. Back goes to
 * the previous diagnosis screen that applies: retraction pocket, then cholesteatoma, then
 * Diagnoses. Continue needs a size and at least one location before it goes to
 * ExtraOperativeFindings.
 */
package belvovio.Operation

import android.os.Bundle

import com.google.android.material.bottomnavigation.BottomNavigationView

import belvovio.GUIManagers.BaseCompatActivity
import belvovio.R

class Perforation : BaseCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perforation)
        val mNavigation = findViewById<BottomNavigationView>(R.id.perforationNavMenu)
        mNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        InitRadioGroup(perfSizeGroup)
        InitCheckGroup(perfLocationGroup)
    }


    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_back -> {
                // Each lookup uses !!, so a missing id in checks throws. Only an entry exactly
                // true at index 1 selects that screen, and the first match in this order wins.
                if (diagnosesGroup.checks[R.id.retraction_pocket]!![1] == true) {
                    displayView(Retraction::class.java)
                } else if (diagnosesGroup.checks[R.id.cholesteatoma]!![1] == true) {
                    displayView(Cholesteatoma::class.java)
                } else {
                    displayView(Diagnoses::class.java)
                }
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_continue -> {
                if(perfSizeGroup.num == null ||
                    checkGroupEmpty(perfLocationGroup)) {
                    displayToast("Please fill out all required (*) fields")
                    return@OnNavigationItemSelectedListener false
                }
                displayView(ExtraOperativeFindings::class.java)
                return@OnNavigationItemSelectedListener true
            }
        }
        // Other item ids are not handled and stay unselected.
        false
    }
}
