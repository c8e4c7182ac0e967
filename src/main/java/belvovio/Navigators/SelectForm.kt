package belvovio.Navigators

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import belvovio.GUIManagers.BaseCompatActivity
import belvovio.Operation.ImportantSurgeryInfo
import belvovio.OtherEntries.PostOpData
import belvovio.OtherEntries.PreOpData
import belvovio.R

class SelectForm : BaseCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_form)

        // Reset all data
        ResetNonDemographicData()

        // Set title of page
        findViewById<TextView>(R.id.entryType).text = "Entry Type: " + entryType

        // Perform button operations
        findViewById<Button>(R.id.backButton).setOnClickListener {
            displayView(SelectEntry::class.java)
        }

        // Initialize inputs
        val form1 = findViewById<Button>(R.id.form1)
        val form2 = findViewById<Button>(R.id.form2)
        val form3 = findViewById<Button>(R.id.form3)
        val form4 = findViewById<Button>(R.id.form4)
        val form5 = findViewById<Button>(R.id.form5)
        val form6 = findViewById<Button>(R.id.form6)
        // The order here maps to record positions: the first six records fill form1 to form6.
        val forms = listOf(form1, form2, form3, form4, form5, form6)

        // Designate buttons for PreOp entries
        if (entryType == "PreOp") {
            CreateButtons(preopDates, forms)
        }
        // Designate buttons for PostOp entries
        else if (entryType == "PostOp") {
            CreateButtons(postopDates, forms)
        }
        // Designate buttons for Surgery entries
        else if (entryType == "Surgery") {
            CreateButtons(surgeryDates, forms)
        }

        // Any entryType other than the three listed leaves every button as "Create New Form" and
        // the click opens no page.
        for (form in forms) {
            // Initiate button operations
            form.setOnClickListener {
                // If the reserved tag "create form" was entered
                if (form.tag == 1500) {
                    // Reset instance variables
                    ResetNonDemographicData()
                    // Set new entry to true
                    newEntry = true
                    // Reset dateOfEpisodeEntry
                    dateOfEpisodeEntry.entryText = ""
                    // Set the current entry instance to the appropriate index
                    if (entryType == "PreOp") {
                        // A new record takes the index one past the current preop value.
                        instance = preop + 1
                    } else if (entryType == "PostOp") {
                        instance = postop + 1
                    } else if (entryType == "Surgery") {
                        instance = surgery + 1
                    }

                    // Move user to the first surgery page if entry is a surgery
                    if (entryType == "Surgery") {
                        displayView(ImportantSurgeryInfo::class.java)
                    }
                    // Move user to the PreOp page if entry is a PreOp
                    else if (entryType == "PreOp") {
                        displayView(PreOpData::class.java)
                    }
                    // Move user to the PostOp page if entry is a PostOp
                    else if (entryType == "PostOp") {
                        displayView(PostOpData::class.java)
                    }

                }
                // Otherwise, an existing form was selected
                else {
                    // Reset instance variables
                    ResetNonDemographicData()
                    // Get the data associated with the form
                    newEntry = false
                    // The tag is stored as Any, so it goes through its string form to get the Int
                    // index.
                    instance = form.tag.toString().toInt()
                    GetData(instance)
                }
            }
        }

    }
}
