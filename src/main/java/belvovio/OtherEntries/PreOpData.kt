/*
 * Records pre-operative symptoms, history and test values, offers a way into an audiogram screen,
 * and lets Continue reach Summary only with two required answers. onCreate sets up four radio
 * groups, three check groups, a date picker and ten text fields. saveFields writes back the date
 * and those ten text fields, and it runs before each of the three ways off the screen: Back,
 * Continue and the audiogram button. The radio and check groups get no save call here; the
 * validation reads them directly through num and checkGroupEmpty.
 */
package belvovio.OtherEntries

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import com.google.android.material.bottomnavigation.BottomNavigationView
import belvovio.Audiograms.AudiogramREAC
import belvovio.GUIManagers.BaseCompatActivity
import belvovio.Navigators.SelectForm
import belvovio.Navigators.Summary
import belvovio.R

class PreOpData : BaseCompatActivity() {
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener{
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.getItemId()) {
                R.id.navigation_back -> {
                    saveFields()
                    displayView(SelectForm::class.java)
                    return true
                }
                // Returns true on both outcomes, so Continue shows as selected even when the toast
                // is all that happens.
                R.id.navigation_continue -> {
                    saveFields()
                    // Required are at least one symptom and a side choice. smokerGroup,
                    // pneumatisationGroup, valsalvaGroup, aimGroup, contralateralGroup, the date
                    // and the text fields may stay empty.
                    if (!checkGroupEmpty(symptomsGroup) && sideGroup.num != null) {
                        displayView(Summary::class.java)
                    } else {
                        displayToast("Please fill out all required (*) fields")
                    }
                    return true
                }
            }
            // Reached only for items other than Back and Continue, which leaves the tapped item
            // unselected.
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_op_data)
        val navMenu = findViewById<BottomNavigationView>(R.id.preopNavMenu)
        navMenu.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        InitRadioGroup(sideGroup)
        InitRadioGroup(smokerGroup)
        InitRadioGroup(pneumatisationGroup)
        InitRadioGroup(valsalvaGroup)

        InitCheckGroup(symptomsGroup)
        InitCheckGroup(aimGroup)
        InitCheckGroup(contralateralGroup)

        // dateOfEpisodeEntry under R.id.date_entry is the same pair that saveFields passes to
        // SaveDatePicker. The date is the only value using the date-picker calls.
        InitDatePicker(R.id.date_entry, dateOfEpisodeEntry)

        InitTextField(R.id.last_preop_entry, lastPreOpEntry)
        InitTextField(R.id.previous_attempts_entry, previousAttemptsEntry)
        InitTextField(R.id.preWord_right_entry, preWordRightEntry)
        InitTextField(R.id.preWord_left_entry, preWordLeftEntry)
        InitTextField(R.id.preEarPressure_right_entry, preEarPressureRightEntry)
        InitTextField(R.id.preEarPressure_left_entry, preEarPressureLeftEntry)
        InitTextField(R.id.preCompliance_right_entry, preComplianceRightEntry)
        InitTextField(R.id.preCompliance_left_entry, preComplianceLeftEntry)
        InitTextField(R.id.preCanalVolume_right_entry, preCanalVolumeRightEntry)
        InitTextField(R.id.preCanalVolume_left_entry, preCanalVolumeLeftEntry)
        // preopAudiogram goes up by one per press, before ResetAudiogram and the save run.
        // Starting from 0, a second visit to the audiogram leaves 2.
        findViewById<Button>(R.id.enter_audiogram).setOnClickListener( object : View.OnClickListener{ override fun onClick(view: View){
            preopAudiogram++
            ResetAudiogram()
            saveFields()
            displayView(AudiogramREAC::class.java)
        }})
    }

    /**
     * The ten SaveTextField pairs mirror the InitTextField pairs in onCreate. A field added to one
     * list needs the same id and entry in the other, or it is set up without a save call.
     */
    fun saveFields() {
        SaveDatePicker(R.id.date_entry, dateOfEpisodeEntry)
        SaveTextField(R.id.last_preop_entry, lastPreOpEntry)
        SaveTextField(R.id.previous_attempts_entry, previousAttemptsEntry)
        SaveTextField(R.id.preWord_right_entry, preWordRightEntry)
        SaveTextField(R.id.preWord_left_entry, preWordLeftEntry)
        SaveTextField(R.id.preEarPressure_right_entry, preEarPressureRightEntry)
        SaveTextField(R.id.preEarPressure_left_entry, preEarPressureLeftEntry)
        SaveTextField(R.id.preCompliance_right_entry, preComplianceRightEntry)
        SaveTextField(R.id.preCompliance_left_entry, preComplianceLeftEntry)
        SaveTextField(R.id.preCanalVolume_right_entry, preCanalVolumeRightEntry)
        SaveTextField(R.id.preCanalVolume_left_entry, preCanalVolumeLeftEntry)
    }
}
