/*
 * Shows the end screen with two buttons: samePatient calls ResetData then GetStudyIDData, while
 * diffPatient calls ResetPatient and ResetData before opening the StudyID screen.
 */
package belvovio.Navigators

import android.os.Bundle
import android.widget.Button

import belvovio.GUIManagers.BaseCompatActivity
import belvovio.R
import belvovio.REDCapAccessers.StudyID

class EndScreen : BaseCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_end_screen)

        // Initiate button operations
        findViewById<Button>(R.id.samePatient).setOnClickListener {
            ResetData()
            GetStudyIDData()
        }
        findViewById<Button>(R.id.diffPatient).setOnClickListener {
            // ResetPatient runs only on this path, so the same-patient path skips it.
            ResetPatient()
            ResetData()
            displayView(StudyID::class.java)
        }
    }
}
