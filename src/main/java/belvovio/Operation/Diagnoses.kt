/*
 * Lets the user tick one or more diagnoses and then opens the first matching detail screen. The
 * continue action checks cholesteatoma, then retraction pocket, then perforation, so Cholesteatoma
 * receives control first and forwards to the others itself.
 */
package belvovio.Operation

import android.os.Bundle
import android.view.MenuItem

import com.google.android.material.bottomnavigation.BottomNavigationView

import belvovio.GUIManagers.BaseCompatActivity
import belvovio.Navigators.SelectEntry
import belvovio.R

class Diagnoses : BaseCompatActivity() {

    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener{
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                    // The back target depends on newEntry.
                    R.id.navigation_back -> {
                        if(newEntry)
                            displayView(ImportantSurgeryInfo::class.java)
                        else
                            displayView(SelectEntry::class.java)
                        return true
                    }
                    R.id.navigation_continue -> {
                        // This toast is independent of the routing below. With only otosclerosis
                        // ticked, both this toast and "Must select at least 1 diagnosis" appear.
                        if(diagnosesGroup.checks[R.id.otosclerosis]!![1] == true)
                            displayToast("Otosclerosis fields are under development")
                        if(diagnosesGroup.checks[R.id.cholesteatoma]!![1] == true)
                            displayView(Cholesteatoma::class.java)
                        else if (diagnosesGroup.checks[R.id.retraction_pocket]!![1] == true)
                            displayView(Retraction::class.java)
                        else if (diagnosesGroup.checks[R.id.perforation]!![1] == true)
                            displayView(Perforation::class.java)
                        else
                            displayToast("Must select at least 1 diagnosis")

                        // Returns true even when validation failed and no screen was opened.
                        return true
                    }
                }

            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnoses)

        val navView = findViewById<BottomNavigationView>(R.id.diagnosesNavMenu)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        InitCheckGroup(diagnosesGroup)
    }
}
