package belvovio.Navigators

import android.widget.Button

import belvovio.GUIManagers.BaseCompatActivity
import belvovio.R

/*
*   Determines the forms available for a particular encounter.
*   <param name="dict"> Map of form index to date and type
*   <return> List containing the form titles and the form indexes
*/
fun GetForms(dict: HashMap<Int, List<String>>) : List<List<Any>> {
    // dates and indexes are parallel lists: position i in each describes the same record.
    val dates = mutableListOf<String>()
    val indexes = mutableListOf<Int>()
    for (index in dict.keys) {
        // Each entry needs at least two strings; ["A","B"] gives the title "A-B".
        dates.add(dict[index]!![0] + "-" + dict[index]!![1])
        indexes.add(index)
    }
    // The order follows the HashMap's key iteration, not index or date.
    return listOf(dates, indexes)
}

/*
*   Edits the text, tag, and background of a button.
*   <param name="button"> Given button</param>
*   <param name="title"> Button text</param>
*   <param name="tag"> Value to attach to button for data retrieval</param>
*   <param name="type"> Entry type</param>
*/
fun DesignButton(button: Button, title: String, tag: Int, type: String) {
    button.text = title
    button.tag = tag
    // Create buttons keep their layout background; only existing records get the selected
    // drawable.
    if (type != "CreateForm") {
        button.setBackgroundResource(R.drawable.form_selected)
    }
}

/*
*   Creates all the buttons on the page of forms for a given study ID
*   <param name="input"> Data about the associated forms</param>
*   <param name="forms"> Buttons to designate as forms</param>
*/
fun CreateButtons(input: HashMap<Int, List<String>>, forms: List<Button>) {
    for (button in forms) {
        // Every button starts as a create button, so those without a record stay that way.
        DesignButton(button, "Create New Form", 1500, "CreateForm")
    }
    // If records already exist for the entry type
    if (input.size > 0) {
        // Both calls see the same unchanged map, so their orders agree and dates[i] matches
        // indexes[i].
        val dates = GetForms(input)[0] as List<String>
        val indexes = GetForms(input)[1] as List<Int>
        // At most six records are shown, one per button; any further records get no button.
        for (i in 0..minOf(input.size, 6) - 1) {
            if (dates[i] != "") {
                if (BaseCompatActivity.entryType == "PreOp") {
                    DesignButton(forms[i], dates[i], indexes[i], "PreOp")
                }
                else if (BaseCompatActivity.entryType == "PostOp") {
                    DesignButton(forms[i], dates[i], indexes[i], "PostOp")
                }
                else {
                    DesignButton(forms[i], dates[i], indexes[i], "Surgery")
                }
            }
        }
    }

}
