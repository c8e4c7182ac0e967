/*
 * Holds a named group's selected num, or null when none, and each button's [num, name] list.
 */
package belvovio.GUIManagers

import java.util.HashMap

class RadioGroupCustom(val name:String){
    var num:Int? = null
    var buttons: HashMap<RadioButtonCustom,List<Any?>> = HashMap()
}
