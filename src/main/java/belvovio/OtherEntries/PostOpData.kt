/*
 * Records post-operative findings, offers a way into an audiogram screen, and lets Continue reach
 * Summary only with three required answers. onCreate sets up three radio groups, two check groups,
 * a date picker and nine text fields. saveFields writes back the date and those nine text fields,
 * and each way off this screen (Back, Continue and the audiogram button) calls it before
 * navigating. The radio and check groups get no save call here; the validation reads them directly
 * through num and checkGroupEmpty.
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

class PostOpData : BaseCompatActivity() {
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener{
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.getItemId()) {
                R.id.navigation_back -> {
                    saveFields()
                    displayView(SelectForm::class.java)
                    return true
                }
                // Continue returns true whether or not validation passes, so the item shows as
                // selected even when only the toast appears.
                R.id.navigation_continue -> {
                    saveFields()
                    // Required are a side choice, an otorrhoea choice and at least one otoscopic
                    // finding. prosthesisGroup, complicationGroup, the date and the text fields
                    // may stay empty.
                    if (otorrhoeaGroup.num != null && !checkGroupEmpty(otoscopicGroup) && sideGroup.num != null){
                        displayView(Summary::class.java)
                    } else {
                        displayToast("Please fill out all required (*) fields")
                    }
                    return true
                }
            }
            // Reached only for menu items other than Back and Continue, which leaves the tapped
            // item unselected.
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_op_data)

        val navMenu = findViewById<BottomNavigationView>(R.id.postopNavMenu)
        navMenu.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        InitRadioGroup(sideGroup)
        InitRadioGroup(otorrhoeaGroup)
        InitRadioGroup(prosthesisGroup)

        InitCheckGroup(otoscopicGroup)
        InitCheckGroup(complicationGroup)

        // The date is the only value using InitDatePicker and SaveDatePicker, and the same id and
        // entry pair appears in saveFields.
        InitDatePicker(R.id.date_entry, dateOfEpisodeEntry)

        InitTextField(R.id.complication_other_text, otherComplication)
        InitTextField(R.id.postWord_right_entry, postWordRightEntry)
        InitTextField(R.id.postWord_left_entry, postWordLeftEntry)
        InitTextField(R.id.postEarPressure_right_entry, postEarPressureRightEntry)
        InitTextField(R.id.postEarPressure_left_entry, postEarPressureLeftEntry)
        InitTextField(R.id.postCompliance_right_entry, postComplianceRightEntry)
        InitTextField(R.id.postCompliance_left_entry, postComplianceLeftEntry)
        InitTextField(R.id.postCanalVolume_right_entry, postCanalVolumeRightEntry)
        InitTextField(R.id.postCanalVolume_left_entry, postCanalVolumeLeftEntry)
        // Each press adds one to postopAudiogram before ResetAudiogram and the save run. Starting
        // from 0, two presses leave 2.
        findViewById<Button>(R.id.enter_audiogram).setOnClickListener( object : View.OnClickListener{ override fun onClick(view: View){
            postopAudiogram++
            ResetAudiogram()
            saveFields()
            displayView(AudiogramREAC::class.java)
        }})
    }

    /**
     * Lists the same id and entry pairs as the InitTextField and InitDatePicker calls in onCreate.
     * A field added there but not here gets no save call when the user leaves.
     */
    fun saveFields() {
        SaveDatePicker(R.id.date_entry, dateOfEpisodeEntry)
        SaveTextField(R.id.complication_other_text, otherComplication)
        SaveTextField(R.id.postWord_right_entry, postWordRightEntry)
        SaveTextField(R.id.postWord_left_entry, postWordLeftEntry)
        SaveTextField(R.id.postEarPressure_right_entry, postEarPressureRightEntry)
        SaveTextField(R.id.postEarPressure_left_entry, postEarPressureLeftEntry)
        SaveTextField(R.id.postCompliance_right_entry, postComplianceRightEntry)
        SaveTextField(R.id.postCompliance_left_entry, postComplianceLeftEntry)
        SaveTextField(R.id.postCanalVolume_right_entry, postCanalVolumeRightEntry)
        SaveTextField(R.id.postCanalVolume_left_entry, postCanalVolumeLeftEntry)
    }
}
