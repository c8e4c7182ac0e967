/*
 * An activity whose helpers save form widget state into BaseCompatActivity's shared group and
 * field objects, and restore that state when a screen is shown again. Radio and check groups keep
 * nums and per-box flags, while text fields and date pickers keep a string in entryText. Every
 * lookup uses findViewById on this activity, so the ids must exist in its current layout.
 */
package belvovio.GUIManagers

import android.util.Log
import android.widget.DatePicker
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

class EntryManager : AppCompatActivity() {

    /**
     * Single selection is enforced by hand: every other button in the group is unchecked, and the
     * group remembers the chosen button's num.
     */
    fun RadioOnClick(button: RadioButtonCustom, radioGroup: RadioGroupCustom) {
        for (item in radioGroup.buttons.keys) {
            if (item != button) {
                item.setChecked(false)
            }
        }
        radioGroup.num = button.num
    }

    fun InitRadioGroup(group: RadioGroupCustom) {
        if (group.num != null) {
            for (button in group.buttons.keys) {
                if (button.num == group.num) {
                    findViewById<RadioButtonCustom>(button.id).setChecked(true)
                }
            }
        }
    }

    fun InitAudiogram(name: String) {
        for (radioGroup in BaseCompatActivity.lst_radioGroups) {
            // Groups are matched by the first two characters of their name. group.num is then
            // compared with each button's name parsed as an integer, not with its num, and a
            // non-numeric name throws.
            val radioName = radioGroup.name!!.substring(0,2)
            if (radioName == name) {
                if (radioGroup.num != null){
                    for (button in radioGroup.buttons.keys) {
                        if (button.name!!.toInt() == radioGroup.num) {
                            findViewById<RadioButtonCustom>(button.id).setChecked(true)
                        }
                    }
                }
            }
        }
    }

    fun CheckOnClick(button: CheckBoxCustom, checkGroup: CheckGroupCustom) {
        if (button.isChecked) {
            checkGroup.checks.put(button.id, mutableListOf<Any?>(button.num, true, button.name))
            checkGroup.nums.add(button.num)
        } else {
            checkGroup.checks.put(button.id, mutableListOf<Any?>(button.num, false, button.name))
            checkGroup.nums.removeAll(listOf(button.num))
        }
    }

    fun InitCheckGroup(group: CheckGroupCustom) {
        for (id in group.checks.keys) {
            val checkBox = findViewById<CheckBoxCustom>(id)
            // A num listed in nums overrides the stored flag, and the entry is rewritten as
            // checked. Checking a box that was unchecked fires the listener set in CheckBoxCustom,
            // which appends its num to nums again.
            if (group.nums.contains(group.checks[id]!![0])) {
                Log.d("here", BaseCompatActivity.diagnosesGroup.nums.toString())
                group.checks.put(id, mutableListOf<Any?>(group.checks[id]!![0], true,
                        group.checks[id]!![2]))
                checkBox.setChecked(true)
            } else {
                if (group.checks[id]!![1] == true) {
                    checkBox.setChecked(true)
                }
            }
        }
    }

    fun checkGroupEmpty(group: CheckGroupCustom): Boolean {
        // Starts as true, so a group with no entries counts as empty.
        var check = true
        for (key in group.checks.keys) {
            if (group.checks[key]!![1] == true) {
                check = false
            }
        }
        return check
    }

    fun SaveTextField(id: Int, field: BaseCompatActivity.EntryTextCustom) {
        val entryField = findViewById<EditText>(id)
        field.entryText = entryField.text.toString()
    }

    fun InitTextField(id: Int, field: BaseCompatActivity.EntryTextCustom) {
        val entryField = findViewById<EditText>(id)
        entryField.setText(field.entryText)
    }

    fun SaveDatePicker(id: Int, field: BaseCompatActivity.EntryTextCustom) {
        val picker = findViewById<DatePicker>(id)
        val day = picker.dayOfMonth
        // DatePicker months run from 0 to 11, hence month + 1; month 0 and day 5 become "01" and
        // "05".
        val month = picker.month
        val year = picker.year
        // yyyy-MM-dd, the fixed layout InitDatePicker reads back
        val date = "${year}-${(month + 1).toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
        field.entryText = date

    }

    fun InitDatePicker(id: Int, field: BaseCompatActivity.EntryTextCustom) {
        val picker = findViewById<DatePicker>(id)
        val date = field.entryText
        if (date != "") {
            // Reads the fixed offsets of the yyyy-MM-dd layout: characters 0-4 are the year, 5-7
            // the month and 8-10 the day. month - 1 then converts back to the picker's 0-based
            // month.
            val day = date.subSequence(8, 10).toString().toInt()
            val month = date.subSequence(5, 7).toString().toInt()
            val year = date.subSequence(0, 4).toString().toInt()
            Log.d("hey", day.toString() + month.toString() + year.toString())
            picker.init(year, month - 1, day, null)
        }
    }

}
