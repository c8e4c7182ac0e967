/*
 * Shows the current study ID and lets the user pick an entry type; each button stores a string in
 * the shared entryType before opening the next screen, and SelectForm reads that string to choose
 * which date list to turn into form buttons.
 */
package belvovio.Navigators

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import belvovio.GUIManagers.BaseCompatActivity
import belvovio.OtherEntries.Demographics
import belvovio.R
import belvovio.REDCapAccessers.StudyID

class SelectEntry : BaseCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_entry)

        // Initiate Button Operations
        findViewById<TextView>(R.id.studyID).text = "Study ID: " + studyIDEntry.entryText
        // Demographics skips SelectForm and opens its own screen, though entryType is still set
        // first.
        findViewById<Button>(R.id.demographics).setOnClickListener {
            entryType = "Demographics"
            displayView(Demographics::class.java)
        }
        findViewById<Button>(R.id.preop).setOnClickListener {
            entryType = "PreOp"
            displayView(SelectForm::class.java)
        }
        findViewById<Button>(R.id.surgery).setOnClickListener {
            entryType = "Surgery"
            displayView(SelectForm::class.java)
        }
        findViewById<Button>(R.id.postop).setOnClickListener {
            entryType = "PostOp"
            displayView(SelectForm::class.java)
        }
        findViewById<Button>(R.id.backButton).setOnClickListener {
            displayView(StudyID::class.java)
        }
    }
}
