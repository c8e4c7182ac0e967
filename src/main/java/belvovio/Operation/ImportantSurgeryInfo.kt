/*
 * Gathers the basic surgery details: side, a date, whether there were multiple surgeries and, if
 * so, a number typed into a box that the yes/no choice shows or hides. onCreate restores the
 * groups and fields, then sets the box visibility from the restored multipleGroup value before it
 * wires the buttons. Both buttons save the date and text first; enter then validates and moves on
 * to Diagnoses, and back returns to SelectForm.
 */
package belvovio.Operation

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.constraintlayout.widget.ConstraintLayout

import belvovio.GUIManagers.BaseCompatActivity
import belvovio.GUIManagers.RadioButtonCustom
import belvovio.Navigators.SelectForm
import belvovio.R

class ImportantSurgeryInfo : BaseCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_important_surgery_info)
        val nthNumberView = findViewById<ConstraintLayout>(R.id.nthNumber)
        InitRadioGroup(multipleGroup)
        InitRadioGroup(sideGroup)
        InitDatePicker(R.id.date_entry, dateOfEpisodeEntry)
        InitTextField(R.id.nthNumber_entry, multipleSurgeriesEntry)
        // Show nth number textbox only for multiple surgeries, otherwise default to "no"
        if (multipleGroup.num == 1) nthNumberView.visibility = View.VISIBLE
        else {
            // Any value other than 1, including null on a first visit, becomes 0 with the no
            // button checked, so the group does not start unselected.
            multipleGroup.num = 0
            val no = findViewById<RadioButtonCustom>(R.id.no)
            no.isChecked = true
            nthNumberView.visibility = View.GONE
        }
        // Map views with radio buttons
        for (radioButton: RadioButtonCustom in multipleGroup.buttons.keys) {
            val view = findViewById<RadioButtonCustom>(radioButton.id)
            // The yes button shows the number box and every other button in the group hides it;
            // RadioOnClick still runs after the visibility change.
            if(radioButton.id == R.id.yes) view.setOnClickListener {
                nthNumberView.visibility = View.VISIBLE
                RadioOnClick(view, multipleGroup)
            }
            else view.setOnClickListener {
                nthNumberView.visibility = View.GONE
                RadioOnClick(view, multipleGroup)
            }
        }

        val backButton: Button = findViewById(R.id.backButton)
        backButton.setOnClickListener {
            SaveDatePicker(R.id.date_entry, dateOfEpisodeEntry)
            SaveTextField(R.id.nthNumber_entry, multipleSurgeriesEntry)
            displayView(SelectForm::class.java)
        }
        val enterButton: Button = findViewById(R.id.enter_info)
        enterButton.setOnClickListener {
            SaveDatePicker(R.id.date_entry, dateOfEpisodeEntry)
            SaveTextField(R.id.nthNumber_entry, multipleSurgeriesEntry)
            if(sideGroup.num == null ||
                multipleGroup.num == null) {
                displayToast("Please fill out all required (*) fields")
                return@setOnClickListener
            }
            // Choosing yes makes the number required; for example, num 1 with an empty entry shows
            // the toast and stays on this screen.
            if(multipleGroup.num == 1 && multipleSurgeriesEntry.entryText == "") {
                displayToast("Please fill out all required (*) fields")
                return@setOnClickListener
            }
            displayView(Diagnoses::class.java)
        }
    }

}
