/*
 * Copies the current state of the custom form widgets into a JSONObject record and writes a
 * bold-titled HTML summary for each into a TextView. Radio groups are read through num, which
 * RadioButtonCustom's click listener sets or clears, and through buttons, whose values are [num,
 * name]. Check groups map each key to a list read as [counter, checked flag, label]. Each put
 * overwrites a key already in the record.
 */
package belvovio.GUIManagers

import android.text.Html
import android.widget.TextView

import org.json.JSONObject

class ImportManager {

    fun ImportText(entryText:BaseCompatActivity.EntryTextCustom, title:String,
                   variable:String, summary:TextView, record:JSONObject){
        val text : String = entryText.entryText
        summary.text = Html.fromHtml("<b>$title</b>: $text")
        record.put(variable,text)
    }

    /**
     * Finds the button whose num equals the group's selection, shows its name and stores the
     * number; e.g. group.num 2 with a button [2, "No"] gives "title: No" and variable = 2. With
     * nothing selected, neither summary nor record changes.
     */
    fun ImportRadio(group: RadioGroupCustom, title:String, variable: String,
                    summary: TextView, record: JSONObject) {
        if (group.num!= null){
            for (rb in group.buttons.keys){
                val num = rb.num
                if (group.num != null && num == group.num){
                    summary.text = Html.fromHtml("<b>$title</b>: ${group.buttons[rb]!![1]}")
                    record.put(variable,group.num!!)
                }
            }
        }
    }

    fun ImportChecks(group: CheckGroupCustom, title:String, variable: String,
                     summary: TextView, record: JSONObject) {
        var currentExport = "<b>$title</b>: "
        for (i in group.checks.keys){
            val counter = group.checks[i]!![0].toString() //Para lograr la lista
            if (group.checks[i]!![1] == true){
                currentExport += group.checks[i]!![2].toString() + ", "
                // Each check gets its own key, variable plus counter, so variable "sym" with
                // counter 3 becomes "sym3" holding 1 or 0.
                record.put(variable+counter,1)
            } else {
                record.put(variable+counter,0)
            }
        }
        // trim drops the last space and removeSuffix the last comma; with nothing checked the
        // summary shows just the title and colon.
        summary.text = Html.fromHtml(currentExport).trim().removeSuffix(",")
    }

    fun ImportChecksWithOther(group: CheckGroupCustom, otherText: BaseCompatActivity.EntryTextCustom,
                              title1:String, title2:String, variable1: String, variable2: String,
                              summary: TextView, summaryOther: TextView, id:Int, record: JSONObject){
        var currentExport = "<b>$title1</b>: "
        for (i in group.checks.keys){
            val counter = group.checks[i]!![0].toString() //Para lograr la lista
            if (group.checks[i]!![1] == true){
                currentExport += group.checks[i]!![2].toString() + ", "
                record.put(variable1+counter,1)
                // The other text is stored only when the checked entry's key equals id.
                if (i == id){
                    summaryOther.text = Html.fromHtml("<b>$title2</b>: ${otherText.entryText}")
                    record.put(variable2,otherText.entryText)
                }
            } else {
                record.put(variable1+counter,0)
            }
            // Set on every pass, so after the loop it holds all checked labels; an empty group
            // leaves summary unchanged.
            summary.text = Html.fromHtml(currentExport).trim().removeSuffix(",")
        }
    }

    fun ImportRadioWithOther(group: RadioGroupCustom, otherText: BaseCompatActivity.EntryTextCustom,
                             title1:String, title2:String, variable1: String, variable2: String,
                             summary: TextView, summaryOther: TextView, id:Int, record: JSONObject){
        if (group.num!= null){
            for (rb in group.buttons.keys){
                val optionNum = rb.num
                if (group.num != null && optionNum == group.num){
                    summary.text = Html.fromHtml("<b>$title1</b>: ${group.buttons[rb]!![1]}")
                    record.put(variable1,group.num!!)
                    // The other text is recorded only when the chosen option is the one keyed by id.
                    if (rb.id == id){
                        summaryOther.text = Html.fromHtml("<b>$title2</b>: ${otherText.entryText}")
                        record.put(variable2,otherText.entryText)
                    }
                }
            }
        }
    }

    /**
     * Scans the shared group list once per name prefix and stores the selected button's name under
     * a fixed key plus the group name's third character, e.g. group "ra5" with button "40"
     * selected gives reac5 = "40". Group names need at least two characters, and matching ones a
     * third; ra1 and ra10 would write the same key.
     */
    fun ImportAudiogram(record: JSONObject){
        for (rd in BaseCompatActivity.lst_radioGroups)
            if (rd.name.substring(0,2) == "ra")
                for (rb in rd.buttons.keys)
                    if (rd.num != null && rb.num == rd.num)
                        record.put("reac${rd.name[2]}", rb.name)
        for (rd in BaseCompatActivity.lst_radioGroups)
            if (rd.name.substring(0,2) == "la")
                for (rb in rd.buttons.keys)
                    if (rd.num != null && rb.num == rd.num)
                        record.put("leac${rd.name[2]}", rb.name)
        for (rd in BaseCompatActivity.lst_radioGroups)
            if (rd.name.substring(0,2) == "rb")
                for (rb in rd.buttons.keys)
                    if (rd.num != null && rb.num == rd.num)
                        record.put("rebc${rd.name[2]}", rb.name)
        for (rd in BaseCompatActivity.lst_radioGroups)
            if (rd.name.substring(0,2) == "lb")
                for (rb in rd.buttons.keys)
                    if (rd.num != null && rb.num == rd.num)
                        record.put("lebc${rd.name[2]}", rb.name)

    }
}
