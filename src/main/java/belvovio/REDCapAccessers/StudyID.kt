/*
 * Screen for entering the study ID. onCreate calls ResetData before InitTextField fills the field
 * from studyIDEntry. Both buttons save the field back into studyIDEntry before acting.
 */
package belvovio.REDCapAccessers

import android.os.Bundle
import android.widget.Button
import belvovio.AccountManager.LogInActivity
import belvovio.GUIManagers.BaseCompatActivity
import belvovio.R

class StudyID : BaseCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_study_id)
        ResetData()
        InitTextField(R.id.studyID, studyIDEntry)

        findViewById<Button>(R.id.enter_id).setOnClickListener {
            SaveTextField(R.id.studyID, studyIDEntry)
            // A length greater than 4 means five or more characters, so "12345" proceeds while
            // "1234" shows the toast.
            if(studyIDEntry.entryText.length > 4){
                GetStudyIDData()
            }else{
                displayToast("StudyID must be 5 characters or longer")
            }

        }

        findViewById<Button>(R.id.backButton).setOnClickListener {
            SaveTextField(R.id.studyID, studyIDEntry)
            displayView(LogInActivity::class.java)
        }

    }

}
