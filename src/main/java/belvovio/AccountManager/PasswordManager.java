package belvovio.AccountManager;

import android.content.Context;

import belvovio.GUIManagers.BaseCompatActivity;
import belvovio.GUIManagers.CheckIfValidTokenSendData1;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The accounts kept on this device, saved as serializedobjects.ser. Each username maps to the list
 * CreateAccountActivity builds: password, REDCap API token, REDCap API URL.
 */
public class PasswordManager implements Serializable {
    /**
     * Saved files read back only while this id matches, so changing it leaves accounts saved
     * earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    // The built-in test account's REDCap project: the stand-in from stubs/ on this machine
    public static final String TEST_TOKEN = "8E66DB6844D58E990075AFB51658A002";
    public static final String TEST_API_URL = "http://127.0.0.1:8765/api/";

    /**
     * Each value is indexed by position: 0 password, 1 token, 2 API URL. checkPass and
     * accessAccount rely on that order.
     */
    private final HashMap<String, ArrayList<String>> accounts = new HashMap<>();

    public boolean userExist(String user) {
        return accounts.containsKey(user);
    }

    /**
     * Call only after userExist(user) is true, because an unknown user has no list to read.
     */
    public boolean checkPass(String user, String pass) {
        return accounts.get(user).get(0).equals(pass);
    }

    /**
     * A username already present is replaced, not merged.
     */
    public void add(String user, ArrayList<String> details) {
        accounts.put(user, details);
    }

    /**
     * Writes the whole manager over the previous file. MODE_PRIVATE keeps it in the app's own
     * storage.
     */
    public void saveToFile(Context context) {
        try (ObjectOutputStream oos = new ObjectOutputStream(
                context.openFileOutput("serializedobjects.ser", Context.MODE_PRIVATE))) {
            oos.writeObject(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the account's token and API URL the ones the REDCap screens use, and answers whether
     * REDCap accepts them.
     */
    public boolean accessAccount(String user) {
        ArrayList<String> details = accounts.get(user);
        return access(details.get(1), details.get(2));
    }

    public boolean testAccount() {
        return access(TEST_TOKEN, TEST_API_URL);
    }

    /**
     * The entries are set before the request, so they hold these values even when REDCap refuses
     * them or can't be reached.
     */
    private boolean access(String token, String apiUrl) {
        BaseCompatActivity.Companion.getTokenEntry().setEntryText(token);
        BaseCompatActivity.Companion.getApiUrlEntry().setEntryText(apiUrl);
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(apiUrl).openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setDoOutput(true);
            // Sends the body in chunks. A chunk length of 0 means the default size.
            con.setChunkedStreamingMode(0);
            // get() blocks this thread until the background task ends and yields the status code
            // as text.
            String code = new CheckIfValidTokenSendData1(con, "token=" + token + "&content=record&format=json")
                    .execute().get();
            // Only 200 counts. Any other status, such as 403 for a refused token, gives false.
            return "200".equals(code);
        } catch (Exception e) {
            // A URL that can't be reached, or isn't a URL at all
            return false;
        }
    }
}
