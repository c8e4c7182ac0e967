/*
 * Builds the SAMEO form screen from radio groups, check groups and text fields, and shows or hides
 * dependent rows based on the current selections. onCreate sets up every group and field first. It
 * then restores row visibility from each controlling group's num and attaches click listeners that
 * keep visibility in step with later picks. The bottom navigation listener saves the three text
 * fields on either button, checks required groups only on continue, and opens ATO or
 * ExtraOperativeFindings.
 */
package belvovio.Operation

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RadioGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import belvovio.GUIManagers.BaseCompatActivity
import belvovio.GUIManagers.RadioButtonCustom
import belvovio.R

class SAMEO : BaseCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sameo)
        val nav: BottomNavigationView = findViewById(R.id.sameoNavMenu)
        // mOnNavigationItemSelectedListener is declared below onCreate, but as a property
        // initialiser it is built when the activity is constructed, so it is already set when this
        // line runs.
        nav.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        val numerator = findViewById<ConstraintLayout>(R.id.numerator)

        //Radio button group setup
        InitRadioGroup(stateGroup)
        // Group setup runs before the visibility logic below, which reads each group's num and
        // buttons.
        InitRadioGroup(approachGroup)
        InitRadioGroup(cohenGroup)
        InitRadioGroup(mastoidectomyGroup)
        InitRadioGroup(earCanalGroup)
        InitRadioGroup(obliterationGroup)
        InitRadioGroup(endoscopeLengthGroup)

        //Check group setup
        InitCheckGroup(endoscopeSizeGroup)
        InitCheckGroup(endoscopeAngleGroup)
        InitCheckGroup(e_materialGroup)
        InitCheckGroup(o_materialGroup)
        InitCheckGroup(o_flapGroup)

        //Text field setup
        InitTextField(R.id.numerator_entry, numeratorEntry)
        // The two "other" material entries are written back by SaveTextField in the navigation
        // listener.
        InitTextField(R.id.e_material_entry,otherE_material)
        InitTextField(R.id.o_material_entry,otherO_material)
        // These three groups are shown or hidden together by the cohenGroup selection.
        val size = findViewById<RadioGroup>(R.id.endoscopeSize)
        val angle = findViewById<RadioGroup>(R.id.endoscopeAngle)
        val length = findViewById<RadioGroup>(R.id.endoscopeLength)


        //Operative state
        if (stateGroup.num == 2 || stateGroup.num == 3) {
            numerator.visibility = View.VISIBLE
            InitTextField(R.id.numerator_entry, numeratorEntry)
        }
        for (item in stateGroup.buttons) {
            val button = findViewById<RadioButtonCustom>(item.key.id)
            // Every state button except sos_primary shows the numerator row. Picking sos_primary
            // removes the row from the layout.
            if (item.key.id != R.id.sos_primary) {
                button.setOnClickListener {
                    numerator.visibility = View.VISIBLE
                    RadioOnClick(button,stateGroup)
                }
            }
            else {
                button.setOnClickListener {
                    numerator.visibility = View.GONE
                    RadioOnClick(button,stateGroup)
                }
            }
        }

        // A null num means nothing is picked yet. A num of 0 leaves the endoscope rows as the
        // layout has them, and any other value, such as 1, shows all three.
        if (cohenGroup.num != null && cohenGroup.num != 0) {
            size.visibility = View.VISIBLE
            angle.visibility = View.VISIBLE
            length.visibility = View.VISIBLE
        }
        // Each listener sets visibility before passing the click on to RadioOnClick with its
        // group; class0 hides the endoscope rows and every other button shows them.
        for(item in cohenGroup.buttons) {
            val button = findViewById<RadioButtonCustom>(item.key.id)
            if (item.key.id != R.id.class0) {
                button.setOnClickListener {
                    size.visibility = View.VISIBLE
                    angle.visibility = View.VISIBLE
                    length.visibility = View.VISIBLE
                    RadioOnClick(button, cohenGroup)
                }
            }
            else {
                button.setOnClickListener {
                    size.visibility = View.GONE
                    angle.visibility = View.GONE
                    length.visibility = View.GONE
                    RadioOnClick(button, cohenGroup)
                }
            }
        }

        val earCanalMat = findViewById<ConstraintLayout>(R.id.earCanalRecon_material)
        //EAC Reconstruction Material
        if (earCanalGroup.num == 2 || earCanalGroup.num == 3) {
            // The material row is restored only for num 2 or 3, the same values for which continue
            // requires e_materialGroup.
            earCanalMat.visibility = View.VISIBLE
        }
        for (item in earCanalGroup.buttons) {
            val button = findViewById<RadioButtonCustom>(item.key.id)
            // Either ex or eu hides the material row; any other button in the group shows it.
            if (item.key.id != R.id.ex && item.key.id != R.id.eu) {
                button.setOnClickListener {
                    earCanalMat.visibility = View.VISIBLE
                    RadioOnClick(button, earCanalGroup)
                }
            }
            else {
                button.setOnClickListener {
                    earCanalMat.visibility = View.GONE
                    RadioOnClick(button, earCanalGroup)
                }
            }
        }

        val obliterationMat = findViewById<ConstraintLayout>(R.id.obliteration_material)
        val obliterationFlap = findViewById<RadioGroup>(R.id.obliteration_flap)
        //Obliteration Flap
        if (obliterationGroup.num == 2 || obliterationGroup.num == 3) {
            // The material and flap rows move together: both are restored for num 2 or 3, and the
            // buttons below show or hide both at once.
            obliterationMat.visibility = View.VISIBLE
            obliterationFlap.visibility = View.VISIBLE
        }
        for (item in obliterationGroup.buttons) {
            val button = findViewById<RadioButtonCustom>(item.key.id)
            // ox and ou hide both obliteration rows; every other button shows them.
            if (item.key.id != R.id.ox && item.key.id != R.id.ou) {
                button.setOnClickListener {
                    obliterationMat.visibility = View.VISIBLE
                    obliterationFlap.visibility = View.VISIBLE
                    RadioOnClick(button, obliterationGroup)
                }
            }
            else {
                button.setOnClickListener {
                    obliterationMat.visibility = View.GONE
                    obliterationFlap.visibility = View.GONE
                    RadioOnClick(button, obliterationGroup)
                }
            }
        }

    }

    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_continue -> {
                // Text is saved before validation, so typed values are kept even when continue is
                // refused below.
                SaveTextField(R.id.numerator_entry,numeratorEntry)
                SaveTextField(R.id.e_material_entry,otherE_material)
                SaveTextField(R.id.o_material_entry,otherO_material)
                // cohenGroup and endoscopeLengthGroup are not in this required set, so continue
                // can pass with them unanswered.
                if (stateGroup.num != null && approachGroup.num != null && mastoidectomyGroup.num != null &&
                    earCanalGroup.num != null && obliterationGroup.num != null) {
                    // Example: with earCanalGroup.num 2 and nothing ticked in e_materialGroup, the
                    // toast shows and returning false leaves this screen open.
                    if (earCanalGroup.num == 2 || earCanalGroup.num == 3) {
                        if (checkGroupEmpty(e_materialGroup)) {
                            displayToast("Please fill out all required (*) fields")
                            return@OnNavigationItemSelectedListener false
                        }
                    }
                    if (obliterationGroup.num == 2 || obliterationGroup.num == 3) {
                        // Either empty group, flap or material, blocks continue.
                        if (checkGroupEmpty(o_flapGroup) || checkGroupEmpty(o_materialGroup)) {
                            displayToast("Please fill out all required (*) fields")
                            return@OnNavigationItemSelectedListener false
                        }
                    }
                    // Reached only when all five required groups have a num and each conditional
                    // check passed.
                    displayView(ATO::class.java)
                    return@OnNavigationItemSelectedListener true
                }
                else {
                    displayToast("Please fill out all required (*) fields")
                    return@OnNavigationItemSelectedListener false
                }
            }
            R.id.navigation_back -> {
                // Going back skips all validation but still saves the three text fields first.
                SaveTextField(R.id.numerator_entry,numeratorEntry)
                SaveTextField(R.id.e_material_entry,otherE_material)
                SaveTextField(R.id.o_material_entry,otherO_material)
                displayView(ExtraOperativeFindings::class.java)
                return@OnNavigationItemSelectedListener true
            }
        }
        // Any other menu id is not handled and reports the item as not selected.
        return@OnNavigationItemSelectedListener false
    }
}
