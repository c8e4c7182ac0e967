/*
 * Registers a new account from four text fields, or sends the user back to the login screen. The
 * entered values go into the static store held by LogInActivity, which LogInActivity.onCreate must
 * have created before this screen is used. The store is then written out through saveToFile with
 * the application context, so the new account can be loaded again on a later launch.
 */
package belvovio.AccountManager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import belvovio.GUIManagers.BaseCompatActivity;
import belvovio.R;

import java.io.File;
import java.util.ArrayList;

public class CreateAccountActivity extends BaseCompatActivity implements View.OnClickListener {


    /**
     * Username plus the three values kept for it: password, token and API URL.
     */
    EditText user, pass, token, apiUrl;
    TextView bLogIn;
    Button bSignUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        user = findViewById(R.id.username);
        pass = findViewById(R.id.password);
        token = findViewById(R.id.token);
        apiUrl = findViewById(R.id.api_url);
        bLogIn = findViewById(R.id.bLogIn);
        bSignUp = findViewById(R.id.bSignUp);

        bLogIn.setOnClickListener(this);
        bSignUp.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bLogIn:
                startActivity(new Intent(this, LogInActivity.class));
                break;
            case R.id.bSignUp:
                Log.d("Check:SignUp", "Sign up button was clicked");
                String tempUser = user.getText().toString();
                String tempPass = pass.getText().toString();
                String tempToken = token.getText().toString();
                String tempAPIUrl = apiUrl.getText().toString();
                // Order matters: password at index 0, token at 1 and API URL at 2, and whatever
                // reads this list back depends on those positions.
                ArrayList<String> ans = new ArrayList<>();
                ans.add(tempPass);
                ans.add(tempToken);
                ans.add(tempAPIUrl);
                // A username already in the store is rejected without changing it, so an existing
                // account's values are never overwritten here.
                if (LogInActivity.cm.userExist(tempUser)) {

                    Toast.makeText(this, "Account already exists!", Toast.LENGTH_SHORT).show();
                } else {
                    LogInActivity.cm.add(tempUser, ans);
                    //Check if the file exists
                    File file = getFileStreamPath("serializedobjects.ser");
                    if (file != null && file.exists()) {
                        Log.d("Check:SignUp", "file DOES exist");
                    }
                    else
                    {
                        Log.d("Check:SignUp", "file doesn't exist");
                    }
                    LogInActivity.cm.saveToFile(this.getApplicationContext());
                    displayToast("Account has been created!");
                }
                // Runs after both outcomes, so the user returns to the login screen once either
                // toast has shown.
                displayView(this, LogInActivity.class);
                break;
        }
    }

}
