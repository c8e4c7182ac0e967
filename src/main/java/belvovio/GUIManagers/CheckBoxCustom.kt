/*
 * A checkbox inflated from layout XML that reads its custom attributes once. It shows either the
 * supplied image or the default check_box drawable. It then enrolls itself in the CheckGroupCustom
 * of BaseCompatActivity.lst_checkGroups whose name equals its group. After that, each toggle
 * rewrites its [num, isChecked, name] entry and adds its num to, or removes it from, the group's
 * nums.
 */
package belvovio.GUIManagers

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.CheckBox

import belvovio.R

class CheckBoxCustom constructor(context: Context, attrs: AttributeSet) : CheckBox(context, attrs) {
    /**
     * Styled attributes are read once during construction; the TypedArray is recycled after.
     */
    val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CheckBoxCustom, 0, 0)
    var name = styledAttributes.getString(R.styleable.CheckBoxCustom_name)
    /**
     * Stays -1 when the layout gives no num attribute.
     */
    val num = styledAttributes.getInt(R.styleable.CheckBoxCustom_num, -1)
    val group = styledAttributes.getString(R.styleable.CheckBoxCustom_group)
    val image = styledAttributes.getDrawable(R.styleable.CheckBoxCustom_drawableImage)

    init {
        // The text attribute is the fallback name, and it has to be read here, before recycle
        // below invalidates styledAttributes.
        if (name == null){
            name = styledAttributes.getString(R.styleable.CheckBoxCustom_text)
        }
        styledAttributes.recycle()
        if (image != null) {
            val emptyImage : Drawable? = null
            this.setButtonDrawable(emptyImage)
        } else {
            this.setPadding(10,10,10,10)
            this.setButtonDrawable(R.drawable.check_box)
        }
        // Register this box with its group and keep the group's state in sync: [num, isChecked, name]
        for (item in BaseCompatActivity.lst_checkGroups) {
            // A box with no group attribute matches no group, so it registers nowhere and gets no
            // listener.
            if (group == item.name) {
                // An existing entry is left alone, so a checked state stored earlier survives the
                // box being created again.
                if (!item.checks.keys.contains(this.id)) {
                    item.checks.put(this.id, mutableListOf<Any?>(this.num, false, name))
                }
                this.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        item.checks.put(this.id, mutableListOf<Any?>(this.num, true, name))
                        item.nums.add(this.num)
                    } else {
                        item.checks.put(this.id, mutableListOf<Any?>(this.num, false, name))
                        // removeAll drops every copy of this num, including copies added by other
                        // boxes that share it.
                        item.nums.removeAll(listOf(this.num))
                    }
                }
            }
        }
    }
}
