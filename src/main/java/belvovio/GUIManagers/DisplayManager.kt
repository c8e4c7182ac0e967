/*
 * Static helpers for moving between screens: one starts the activity of a given class from a
 * context, the other shows a short toast in it.
 */
package belvovio.GUIManagers

import android.content.Context
import android.content.Intent
import android.widget.Toast

class DisplayManager {

    companion object {
        fun displayView(oldView: Context, newView: Class<*>) {
            val intent = Intent(oldView, newView)
            oldView.startActivity(intent)
        }
        
        fun displayToast(oldView: Context, text: String) {
            val toast = Toast.makeText(oldView, text, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    
}
