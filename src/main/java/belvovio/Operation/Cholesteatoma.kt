/*
 * Drives the cholesteatoma step of the operation flow, whose selections live in groups inherited
 * from BaseCompatActivity. onCreate restores those groups, wires click listeners and keeps section
 * visibility and stage borders in step with the stored choices. The yes/no radio shows or hides
 * the type, recidivism and staging sections. While yes is stored, each staging checkbox click
 * recomputes the highlighted stage through ColourStage, and the lf checkbox also shows or hides
 * the fistula group. The continue action checks required groups, then routes on the diagnoses
 * chosen on the Diagnoses screen.
 */
package belvovio.Operation

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.bottomnavigation.BottomNavigationView

import belvovio.GUIManagers.BaseCompatActivity
import belvovio.GUIManagers.CheckBoxCustom
import belvovio.GUIManagers.RadioButtonCustom
import belvovio.R

class Cholesteatoma() : BaseCompatActivity() {

    /**
     * Returning true lets the bottom menu show the tapped item as selected; each failed validation
     * returns false after a toast.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener{
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_back -> {
                    displayView(Diagnoses::class.java)
                    return true
                }
                R.id.navigation_continue -> {
                    if(cholesteatomaGroup.num == null){
                        displayToast("Please fill out all required (*) fields")
                        return false
                    }
                    else if(cholesteatomaGroup.num != 1) {
                        // The `!!` throws if R.id.lf is missing from stage3Group.checks. When its
                        // index-1 entry is true, the fistula group must have a selection.
                        if(stage3Group.checks[R.id.lf]!![1] == true && checkGroupEmpty(fistulaGroup)){
                            displayToast("Please fill out all required (*) fields")
                            return false
                        }

                        else if (diagnosesGroup.checks[R.id.retraction_pocket]!![1] == true)
                            displayView(Retraction::class.java)
                        else if (diagnosesGroup.checks[R.id.perforation]!![1] == true)
                            displayView(Perforation::class.java)
                        else
                            displayView(ExtraOperativeFindings::class.java)
                        return true
                    }

                    else if (classificationGroup.num != null && !checkGroupEmpty(stamGroup)){
                        // Reached with answer 1 only when a classification is chosen and stamGroup
                        // is not empty. The same fistula rule and routing order then apply.
                        if(stage3Group.checks[R.id.lf]!![1] == true && checkGroupEmpty(fistulaGroup)){
                            displayToast("Please fill out all required (*) fields")
                            return false
                        }

                        else if (diagnosesGroup.checks[R.id.retraction_pocket]!![1] == true)
                            displayView(Retraction::class.java)
                        else if (diagnosesGroup.checks[R.id.perforation]!![1] == true)
                            displayView(Perforation::class.java)
                        else
                            displayView(ExtraOperativeFindings::class.java)
                        return true
                    }

                    else{
                        // For example, answer 1 with no classification chosen, or with an empty
                        // stamGroup, ends here.
                        displayToast("Please fill out all required (*) fields")
                        return false
                    }
                }
            }
            // Unknown menu item ids are not handled and return false.
            return false
        }
    }

    // Highlights the border of the collected stage and resets the others
    fun ColourStage(){

        // The return value of CollectStage picks the highlighted view: 4, 3 and 2 map to stage4,
        // stage3 and stage2. Every view is looked up again on each call.
        var i = CollectStage()

        if(i == 4){
            val stage4 = findViewById<ConstraintLayout>(R.id.stage4)

            val stage1 = findViewById<TextView>(R.id.stage1)
            val stage2 = findViewById<TextView>(R.id.stage2)
            val stage3 = findViewById<RadioGroup>(R.id.stage3)
            val stage0 = findViewById<TextView>(R.id.stage0)
            ChangeBorderColours(stage4, arrayOf(stage1,stage2,stage3,stage0))
        }
        else if(i == 3){
            val stage3 = findViewById<RadioGroup>(R.id.stage3)

            val stage1 = findViewById<TextView>(R.id.stage1)
            val stage2 = findViewById<TextView>(R.id.stage2)
            val stage4 = findViewById<ConstraintLayout>(R.id.stage4)
            val stage0 = findViewById<TextView>(R.id.stage0)
            ChangeBorderColours(stage3, arrayOf(stage1,stage2,stage4,stage0))
        }
        else if(i == 2){
            val stage2 = findViewById<TextView>(R.id.stage2)

            val stage1 = findViewById<TextView>(R.id.stage1)
            val stage3 = findViewById<RadioGroup>(R.id.stage3)
            val stage4 = findViewById<ConstraintLayout>(R.id.stage4)
            val stage0 = findViewById<TextView>(R.id.stage0)
            ChangeBorderColours(stage2, arrayOf(stage1,stage3,stage4,stage0))
        }
        else {
            // Any other result, including 0 or 1, highlights stage1. This method never highlights
            // stage0; only the no branch in onCreate and the no-button listener do that.
            val stage1 = findViewById<TextView>(R.id.stage1)

            val stage2 = findViewById<TextView>(R.id.stage2)
            val stage3 = findViewById<RadioGroup>(R.id.stage3)
            val stage4 = findViewById<ConstraintLayout>(R.id.stage4)
            val stage0 = findViewById<TextView>(R.id.stage0)
            ChangeBorderColours(stage1, arrayOf(stage2,stage3,stage4,stage0))
        }
    }

    /**
     * Listeners are attached after the groups are restored from stored state, so restoring does
     * not pass through the click handlers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cholesteatoma)

        val navView = findViewById<BottomNavigationView>(R.id.cholesteatomaNavMenu)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        InitRadioGroup(classificationGroup)
        InitCheckGroup(recidivismGroup)
        InitCheckGroup(stamGroup)
        InitCheckGroup(stage3Group)
        InitCheckGroup(stage4Group)

        val stage0 = findViewById<TextView>(R.id.stage0)
        val stage1 = findViewById<TextView>(R.id.stage1)
        val stage2 = findViewById<TextView>(R.id.stage2)
        val stage3 = findViewById<RadioGroup>(R.id.stage3)
        val stage4 = findViewById<ConstraintLayout>(R.id.stage4)

        val typeOfCholesteatoma = findViewById<View>(R.id.cholesteatoma_types)
        val histoPlaceholder = findViewById<View>(R.id.recidivism)
        val stamPlaceholder = findViewById<View>(R.id.stamSystem)

        // With no stored answer, the group defaults to 1 before it is drawn. This path leaves
        // section visibility and borders to the layout and does not call ColourStage.
        if(cholesteatomaGroup.num == null) {
            cholesteatomaGroup.num = 1
            InitRadioGroup(cholesteatomaGroup)
        }
        else if(cholesteatomaGroup.num != 0) {
            typeOfCholesteatoma.visibility = View.VISIBLE
            histoPlaceholder.visibility = View.VISIBLE
            stamPlaceholder.visibility = View.VISIBLE

            ColourStage()

            InitRadioGroup(cholesteatomaGroup)
        }
        else{
            // Answer 0 borders stage0 and hides the dependent sections.
            ChangeBorderColours(stage0, arrayOf(stage1,stage2,stage3,stage4))
            typeOfCholesteatoma.visibility = View.GONE
            histoPlaceholder.visibility = View.GONE
            stamPlaceholder.visibility = View.GONE
            InitRadioGroup(cholesteatomaGroup)
        }


        // One list of ids from the stam, stage3 and stage4 groups, so a single loop can wire every
        // staging checkbox.
        val checkBoxIds = arrayListOf<Int>()
        checkBoxIds.addAll(stamGroup.checks.keys)
        checkBoxIds.addAll(stage3Group.checks.keys)
        checkBoxIds.addAll(stage4Group.checks.keys)

        for(checkBoxId in checkBoxIds){
            val custom = findViewById<CheckBoxCustom>(checkBoxId)

            custom.setOnClickListener {
                // The border is recomputed only while the stored answer is 1.
                if(cholesteatomaGroup.num == 1) {
                    ColourStage()

                    // Group membership is tested in the order stage3, stage4, stamGroup. An id
                    // found in none of the first two falls through to stamGroup.
                    if (checkBoxId in stage3Group.checks.keys)
                        CheckOnClick(custom, stage3Group)
                    else if (checkBoxId in stage4Group.checks.keys)
                        CheckOnClick(custom, stage4Group)
                    else
                        CheckOnClick(custom, stamGroup)
                }
                else {
                    // With any other answer, a click re-hides the sections but still records the
                    // checkbox state.
                    typeOfCholesteatoma.visibility = View.GONE
                    histoPlaceholder.visibility = View.GONE
                    stamPlaceholder.visibility = View.GONE

                    if (checkBoxId in stage3Group.checks.keys)
                        CheckOnClick(custom, stage3Group)
                    else if (checkBoxId in stage4Group.checks.keys)
                        CheckOnClick(custom, stage4Group)
                    else
                        CheckOnClick(custom, stamGroup)
                }
            }
        }

        // Listener views are looked up by the id of each button key in cholesteatomaGroup.buttons.
        for(button in cholesteatomaGroup.buttons.keys){
            val custom = findViewById<RadioButtonCustom>(button.id)

            if(button.id == R.id.cholesteatoma_yes ){
                custom.setOnClickListener {
                    // The sections are made visible before RadioOnClick stores the new choice.
                    typeOfCholesteatoma.visibility = View.VISIBLE
                    histoPlaceholder.visibility = View.VISIBLE
                    stamPlaceholder.visibility = View.VISIBLE
                    ColourStage()
                    RadioOnClick(custom, cholesteatomaGroup)
                }
            }
            else{
                // Every button other than cholesteatoma_yes acts as no: it hides the sections and
                // moves the border to stage0.
                custom.setOnClickListener {
                    typeOfCholesteatoma.visibility = View.GONE
                    histoPlaceholder.visibility = View.GONE
                    stamPlaceholder.visibility = View.GONE
                    ChangeBorderColours(stage0, arrayOf(stage1,stage2,stage3,stage4))
                    RadioOnClick(custom, cholesteatomaGroup)
                }
            }
        }

        val customStage3 = findViewById<CheckBoxCustom>(R.id.lf)
        val fistula = findViewById<RadioGroup>(R.id.fistula)

        // Value 2 in stage3Group.nums, or a true index-1 entry for lf, reveals the fistula group
        // on creation.
        if(2 in stage3Group.nums) {
            fistula.visibility = View.VISIBLE
            InitCheckGroup(fistulaGroup)
        }

        for (buttonId in stage3Group.checks.keys) {
            if (stage3Group.checks[R.id.lf]!![1] == true || 2 in stage3Group.nums) {
                fistula.visibility = View.VISIBLE
                InitCheckGroup(fistulaGroup)
            }
        }

        // This listener on lf fires on checked-state changes. It keeps the fistula group's
        // visibility matching the box and records the change in stage3Group. The border is
        // recomputed only while the stored answer is 1.
        customStage3.setOnCheckedChangeListener { _, isChecked ->
            if(cholesteatomaGroup.num == 1) {
                if (isChecked) {
                    fistula.visibility = View.VISIBLE
                    ColourStage()
                    CheckOnClick(customStage3, stage3Group)
                } else {
                    fistula.visibility = View.GONE
                    ColourStage()
                    CheckOnClick(customStage3, stage3Group)
                }
            }
            else{
                if (isChecked) {
                    CheckOnClick(customStage3, stage3Group)
                    fistula.visibility = View.VISIBLE
                } else {
                    CheckOnClick(customStage3, stage3Group)
                    fistula.visibility = View.GONE
                }
            }
        }
    }
}
