/*
 * Runs a screen of radio, check and text groups, shows or hides its material and position sections
 * as choices change, and checks required choices before moving on. onCreate loads the layout and
 * binds the groups and text entries. It then sets the starting visibility of each section from the
 * groups' current num values. Finally it gives every tympanic and ossicular radio button a click
 * handler that toggles its section before calling RadioOnClick. The bottom navigation listener
 * saves the three text entries first, then either goes back to SAMEO or validates and goes forward
 * to ExtraSurgicalProcedures.
 */
package belvovio.Operation

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import belvovio.GUIManagers.BaseCompatActivity
import belvovio.GUIManagers.RadioButtonCustom
import belvovio.R

/**
 * Tympanic membrane repair and ossicular reconstruction screen.
 */
class ATO : BaseCompatActivity() {
    /**
     * Returning true marks the tapped item as selected and navigates; returning false leaves the
     * item unselected and the screen where it is.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item: MenuItem ->
        when (item.itemId) {
            R.id.navigation_back -> {
                // Text entries are saved before leaving in either direction, so typed values are
                // kept on the way back with no validation at all.
                SaveTextField(R.id.t_material_entry, otherT_material)
                SaveTextField(R.id.t_position_entry, otherT_position)
                SaveTextField(R.id.oss_material_entry, otherOss_material)

                displayView(SAMEO::class.java)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_continue -> {
                // Saving comes before validation, so entries are stored even when a missing field
                // stops navigation.
                SaveTextField(R.id.t_material_entry, otherT_material)
                SaveTextField(R.id.t_position_entry, otherT_position)
                SaveTextField(R.id.oss_material_entry, otherOss_material)

                // A null num means nothing is selected in that group. This branch only shows the
                // toast and then falls through to the final false.
                if (accessGroup.num == null || tympanicGroup.num == null || ossicularGroup.num == null) {
                    displayToast("Please fill out all required (*) fields")
                } else {
                    // For num 3, 4 or 5, at least one material box and a position must be chosen;
                    // for example, num 4 with no position shows the toast and returns false.
                    if (tympanicGroup.num == 3 || tympanicGroup.num == 4 || tympanicGroup.num == 5) {
                        if (checkGroupEmpty(t_materialGroup) || t_positionGroup.num == null) {
                            displayToast("Please fill out all required (*) fields")
                            return@OnNavigationItemSelectedListener false
                        }
                    }
                    // Values 3 through 10 need an ossicular material. Any other value, for example
                    // 1, skips to the navigation below, so both paths lead to the same screen.
                    if (ossicularGroup.num == 3 || ossicularGroup.num == 4 || ossicularGroup.num == 5 || ossicularGroup.num == 6 ||
                            ossicularGroup.num == 7 || ossicularGroup.num == 8 || ossicularGroup.num == 9 || ossicularGroup.num == 10) {
                        if (oss_materialGroup.num == null) {
                            displayToast("Please fill out all required (*) fields")
                            return@OnNavigationItemSelectedListener false
                        } else {
                            displayView(ExtraSurgicalProcedures::class.java)
                            return@OnNavigationItemSelectedListener true
                        }
                    }
                    displayView(ExtraSurgicalProcedures::class.java)
                    return@OnNavigationItemSelectedListener true
                }
            }
        }
        // Reached for any other item id and for the missing-required-field case above.
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ato)

        val navMenu = findViewById<BottomNavigationView>(R.id.atoNavMenu)
        navMenu.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        InitRadioGroup(accessGroup)
        InitRadioGroup(tympanicGroup)
        InitRadioGroup(t_positionGroup)
        InitRadioGroup(ossicularGroup)
        InitRadioGroup(oss_materialGroup)
        InitCheckGroup(t_materialGroup)
        InitTextField(R.id.t_material_entry, otherT_material)
        InitTextField(R.id.t_position_entry, otherT_position)
        InitTextField(R.id.oss_material_entry, otherOss_material)

        val tMaterial = findViewById<ConstraintLayout>(R.id.tympanic_material)
        val tPosition = findViewById<ConstraintLayout>(R.id.tympanic_position)

        /************ Tympanic Membrane Repair Method logic *******************/
        //If the status is tx, tu, or tn, hide the T Material/Position
        //Otherwise, show the T Material/Position
        if(tympanicGroup.num != 3 && tympanicGroup.num != 4) {
            // Num 3, 4 or 5 shows both sections here; any other value, including null, leaves them
            // as the layout sets them.
            if (tympanicGroup.num == 5) {
                //Display t material/position
                tMaterial.visibility = View.VISIBLE
                tPosition.visibility = View.VISIBLE
            }
        } else {
            tMaterial.visibility = View.VISIBLE
            tPosition.visibility = View.VISIBLE
        }

        //If the Tympanic group isnt tx, tu, or tn, display the t material/position
        for(button in tympanicGroup.buttons.keys) {
            val radioButton = findViewById<RadioButtonCustom>(button.id)

            // setOnClickListener replaces a view's earlier click listener, so each handler calls
            // RadioOnClick itself after changing visibility.
            if(button.id != R.id.tx && button.id != R.id.tu && button.id != R.id.tn) { //Not One of the buttons to remove material/position
                radioButton.setOnClickListener {
                    tMaterial.visibility = View.VISIBLE
                    tPosition.visibility = View.VISIBLE

                    RadioOnClick(radioButton, tympanicGroup)
                }
            } else { //One of the buttons that hide material/position
                radioButton.setOnClickListener {
                    tMaterial.visibility = View.GONE
                    tPosition.visibility = View.GONE

                    RadioOnClick(radioButton, tympanicGroup)
                }
            }
        }


        /************ Ossicular Reconstruction Method *************/
        val ossMaterial = findViewById<ConstraintLayout>(R.id.ossicularMaterial)
        // For example, num 6 shows the material section, while null, 0, 1, 2, 11, 12 or 13 leaves
        // it as laid out.
        if(ossicularGroup.num != null && ossicularGroup.num != 0 && ossicularGroup.num != 1 && ossicularGroup.num != 2 &&
            ossicularGroup.num != 11 && ossicularGroup.num != 12 && ossicularGroup.num != 13) {
            ossMaterial.visibility = View.VISIBLE
        }

        for(button in ossicularGroup.buttons.keys) {
            val radioButton = findViewById<RadioButtonCustom>(button.id)

            // Every button other than these six shows the material section when clicked.
            if(button.id != R.id.ox && button.id != R.id.ou && button.id != R.id.on
                    && button.id != R.id.ovi && button.id != R.id.ovm && button.id != R.id.ovt) { //otosclerosis
                radioButton.setOnClickListener {
                    ossMaterial.visibility = View.VISIBLE
                    RadioOnClick(radioButton, ossicularGroup)
                }
            } else { //buttons that hide the ossicular material
                radioButton.setOnClickListener {
                    // The three otosclerosis buttons also show a notice first; all six hide the
                    // material section.
                    if(button.id == R.id.ovi || button.id == R.id.ovm || button.id == R.id.ovt) {
                        displayToast("Otosclerosis fields in development")
                    }

                    ossMaterial.visibility = View.GONE

                    RadioOnClick(radioButton, ossicularGroup)
                }
            }
        }
    }
}
