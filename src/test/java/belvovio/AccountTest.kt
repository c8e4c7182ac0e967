/*
 * Drives account creation and login through the real screens under Robolectric. createAccount
 * reaches CreateAccountActivity from LogInActivity's sign-up button, fills all four fields and
 * submits. The tests then read the toast, the saved serializedobjects.ser file and the class of
 * the next started screen.
 */
package belvovio

import belvovio.AccountManager.CreateAccountActivity
import belvovio.AccountManager.LogInActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun noSavedAccounts() {
        // cm is a static field, so without this an account made by an earlier test would still be
        // held in memory for this one.
        LogInActivity.cm = null
    }

    private fun createAccount(user: String, pass: String): CreateAccountActivity {
        val login = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
        val create = login.next<CreateAccountActivity>(R.id.bSignUp)
        create.type(R.id.username, user)
        create.type(R.id.password, pass)
        // Nothing in these tests serves this port, yet creation still succeeds, so creating an
        // account does not wait on REDCap.
        create.type(R.id.token, "TOKEN")
        create.type(R.id.api_url, "http://127.0.0.1:1/api/")
        create.tap(R.id.bSignUp)
        return create
    }

    @Test
    fun createAccountSavesItAndOpensLogin() {
        val create = createAccount("surgeon", "secret")
        assertEquals("Account has been created!", toast())
        assertTrue(create.getFileStreamPath("serializedobjects.ser").exists())
        assertEquals(LogInActivity::class.java.name, openedScreen(create))

        // The same username with a different password is refused with a toast rather than
        // overwriting the saved account.
        createAccount("surgeon", "other")
        assertEquals("Account already exists!", toast())
    }

    @Test
    fun loginFromTheSavedFileChecksUserAndPassword() {
        createAccount("surgeon", "secret")
        // Drops the in-memory accounts, so the "surgeon" that logIn finds below comes from what
        // createAccount saved.
        LogInActivity.cm = null

        logIn("surgeon", "wrong")
        assertEquals("Incorrect Password", toast())
        logIn("nobody", "secret")
        assertEquals("Incorrect Username", toast())
    }
}
