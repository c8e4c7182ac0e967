/*
 * Signs a user in against an account store kept in the static field cm, which other screens such
 * as CreateAccountActivity share and add to. onCreate restores the store from the private file
 * serializedobjects.ser when that file exists. If the file is absent or cannot be read, it starts
 * an empty PasswordManager instead, so cm is set before any click is handled. A successful sign-in
 * opens StudyID, and the sign-up link opens CreateAccountActivity.
 */
package belvovio.AccountManager;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import belvovio.GUIManagers.BaseCompatActivity;
import belvovio.R;
import belvovio.REDCapAccessers.StudyID;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class LogInActivity extends BaseCompatActivity implements View.OnClickListener {
    /**
     * Static so that CreateAccountActivity adds to this same instance; it stays null until this
     * activity's onCreate has run.
     */
    public static PasswordManager cm;
    public static String currentUser;
    public static String currentPass;
    EditText username, password;
    Button bLogIn;
    TextView bSignUp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        bLogIn = findViewById(R.id.bLogIn);
        bSignUp = findViewById(R.id.bSignUp);

        bLogIn.setOnClickListener(this);
        bSignUp.setOnClickListener(this);


        //Load the saved accounts if a serialized file exists,
        //otherwise start with an empty account store
        File file = getFileStreamPath("serializedobjects.ser");
        if (file != null && file.exists()) {
            try {
                readFromFile();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                // Starting an empty store after a failed read drops any unreadable saved accounts
                // rather than leaving cm null.
                cm = new PasswordManager(); //No Account crash otherwise
            }
        } else {
            cm = new PasswordManager();
        }

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bLogIn:

                String tempUser = username.getText().toString();
                String tempPass = password.getText().toString();
                // A fixed username and password pair skips the stored accounts and only needs
                // testAccount to succeed before continuing.
                if (tempUser.equals("83497") && tempPass.equals("36782")) {
                    if (cm.testAccount()) {
                        displayView(this, StudyID.class);
                    } else {
                        displayToast("Cannot connect to REDCap. Please check wifi.");
                    }
                } else if (cm.userExist(tempUser) && cm.checkPass(tempUser, tempPass)) {
                    // When accessAccount returns false, the screen stays as it is and shows no
                    // message.
                    if (cm.accessAccount(tempUser))
                        displayView(this, StudyID.class);

                } else if (cm.userExist(tempUser)) {
                    displayToast("Incorrect Password");
                } else {
                    displayToast("Incorrect Username");
                }

                break;
            case R.id.bSignUp:
                displayView(this, CreateAccountActivity.class);

                break;
        }
    }

    /**
     * Replaces cm with the object read from the file; a failed read throws to the caller and
     * leaves cm unchanged.
     */
    public void readFromFile() throws IOException, ClassNotFoundException {
        //opens and reads a file; both streams close even when reading throws
        try (FileInputStream fis = openFileInput("serializedobjects.ser");
             ObjectInputStream ois = new ObjectInputStream(fis)) {

            LogInActivity.cm = (PasswordManager) ois.readObject();
        }
    }

}
