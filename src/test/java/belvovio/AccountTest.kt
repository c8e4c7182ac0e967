package belvovio

import android.widget.EditText
import android.widget.TextView

import belvovio.AccountManager.CreateAccountActivity
import belvovio.AccountManager.LogInActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun noSavedAccounts() {
        LogInActivity.cm = null
    }

    private fun createAccount(user: String, pass: String): CreateAccountActivity {
        val login = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.bSignUp).performClick()
        val started = shadowOf(login).nextStartedActivity
        assertEquals(CreateAccountActivity::class.java.name, started.component!!.className)
        val create = Robolectric.buildActivity(CreateAccountActivity::class.java, started).setup().get()
        create.findViewById<EditText>(R.id.username).setText(user)
        create.findViewById<EditText>(R.id.password).setText(pass)
        create.findViewById<EditText>(R.id.token).setText("TOKEN")
        create.findViewById<EditText>(R.id.api_url).setText("http://127.0.0.1:1/api/")
        create.findViewById<TextView>(R.id.bSignUp).performClick()
        return create
    }

    @Test
    fun createAccountSavesItAndOpensLogin() {
        val create = createAccount("surgeon", "secret")
        assertEquals("Account has been created!", ShadowToast.getTextOfLatestToast())
        assertTrue(create.getFileStreamPath("serializedobjects.ser").exists())
        assertEquals(LogInActivity::class.java.name, shadowOf(create).nextStartedActivity.component!!.className)

        createAccount("surgeon", "other")
        assertEquals("Account already exists!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginFromTheSavedFileChecksUserAndPassword() {
        createAccount("surgeon", "secret")
        LogInActivity.cm = null

        logIn("surgeon", "wrong")
        assertEquals("Incorrect Password", ShadowToast.getTextOfLatestToast())
        logIn("nobody", "secret")
        assertEquals("Incorrect Username", ShadowToast.getTextOfLatestToast())
    }
}
