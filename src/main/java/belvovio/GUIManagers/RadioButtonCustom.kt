/*
 * Builds a checkbox that acts as a radio button. Its group, name, num and image come from styled
 * XML attributes, and on creation it registers itself in the matching RadioGroupCustom from
 * BaseCompatActivity.lst_radioGroups. Its click listener keeps at most one button per group
 * checked and stores that button's num in the group, which ImportManager later reads.
 */
package belvovio.GUIManagers

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.CheckBox

import belvovio.R

class RadioButtonCustom(context: Context, attrs: AttributeSet) : CheckBox(context,attrs){
    val styledAttributes = context.obtainStyledAttributes(attrs,R.styleable.RadioButtonCustom,0,0)
    val group = styledAttributes.getString(4)
    var name : String? = styledAttributes.getString(2)
    var num : Int = styledAttributes.getInt(3,-1)
    val image : Drawable? = styledAttributes.getDrawable(0)

    init {
        if (name == null){
            name = styledAttributes.getString(1)
        }
        // Every attribute is read, so the pooled array goes back
        styledAttributes.recycle()

        // Without a num attribute the name must be a numeric string, e.g. name "3" gives num 3.
        if (num == -1){
            num = name!!.toInt()
        }

        if (image != null) {
            buttonDrawable = image
        } else {
            setPadding(10,10,10,10)
            setButtonDrawable(R.drawable.radio_button)
        }

        // The group must already be in the list when the button is created, or the button joins no
        // group and gets no click listener.
        for (r_g in BaseCompatActivity.lst_radioGroups){
            if (group == r_g.name){
                r_g.buttons[this] = listOf(num, name)

                // Clicking the selected button again clears the group's selection
                setOnClickListener{
                    if(r_g.num != null && r_g.num == num){
                        for (button in r_g.buttons.keys){
                            button.isChecked = false
                        }
                        r_g.num = null
                    } else {
                        for (button in r_g.buttons.keys){
                            button.isChecked = button.id == id
                        }
                        r_g.num = num
                    }
                }
            }
        }

    }
}
