/*
 * Shows the extra surgical procedures screen with two radio groups and a bottom navigation bar.
 * Back always goes to ATO, and continue goes to Summary only once both groups have a selection.
 */
package belvovio.Operation

import android.os.Bundle

import com.google.android.material.bottomnavigation.BottomNavigationView

import belvovio.GUIManagers.BaseCompatActivity
import belvovio.Navigators.Summary
import belvovio.R

class ExtraSurgicalProcedures : BaseCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_extra_surgical_procedures)
        val mNavigation = findViewById<BottomNavigationView>(R.id.extraProceduresNavMenu)
        mNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        InitRadioGroup(chordaTympaniGroup)
        InitRadioGroup(tensorTympaniGroup)
    }


    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_back -> {
                displayView(ATO::class.java)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_continue -> {
                // A null num means no button in that group has been chosen; the toast is shown and
                // false keeps the continue item unselected.
                if (chordaTympaniGroup.num == null ||
                    tensorTympaniGroup.num == null) {
                    displayToast("Please fill out all required (*) fields")
                    return@OnNavigationItemSelectedListener false
                }
                displayView(Summary::class.java)
                return@OnNavigationItemSelectedListener true
            }
        }
        // Unmatched item ids return false.
        false
    }
}
