/*
 * Derives a stage from 1 to 4 out of the checked flags stored in BaseCompatActivity's stage4Group,
 * stage3Group and stamGroup, and recolours stage views so that one is highlighted.
 */
package belvovio.GUIManagers

import android.view.View

import belvovio.R

class CholesteatomaManager {

    /**
     * Higher stages take precedence: any checked stage-4 box returns 4 before stage 3 is examined,
     * and 1 means no rule matched.
     */
    fun CollectStage(): Int {
        for (key in BaseCompatActivity.stage4Group.checks.keys) {
            if (BaseCompatActivity.stage4Group.checks[key]!![1] == true) {
                return 4
            }
        }
        for (key in BaseCompatActivity.stage3Group.checks.keys) {
            if (BaseCompatActivity.stage3Group.checks[key]!![1] == true) {
                return 3
            }
        }
        if (CheckStam()) {
            return 2
        }
        return 1
    }

    fun CheckStam(): Boolean{
        var count = 0
        for (key in BaseCompatActivity.stamGroup.checks.keys) {
            if (BaseCompatActivity.stamGroup.checks[key]!![1] == true) {
                count += 1
            }
        }
        // Two or more checked boxes are enough. With exactly one, it must be s1 or s2, so a lone
        // s3 gives false and stage 1.
        if (count > 1) {
            return true
        } else {
            if (BaseCompatActivity.stamGroup.checks[R.id.s1]?.get(1) == true ||
                    BaseCompatActivity.stamGroup.checks[R.id.s2]?.get(1) == true) {
                return true
            }
            return false
        }
    }

    fun ChangeBorderColours(stage: View, otherStages: Array<View>){
        stage.setBackgroundResource(R.drawable.rounded_rectangle_dark_red)
        for(otherStage in otherStages) {
            otherStage.setBackgroundResource(R.drawable.rounded_rectangle)
        }
    }

}
