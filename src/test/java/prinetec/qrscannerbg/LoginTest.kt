/*
 * Robolectric tests of the login flow, each against its own local StubServer that is stopped after
 * the test. Each test clears stored settings with TestSupport.fresh and starts MainActivity. Where
 * no valid token exists, it follows the AuthActivity started for a result, drives its views, and
 * feeds the result back through the shadow activity. The cases cover local field checks, a wrong
 * then right password, a back press, the production-mode button, and the server's check of a
 * stored token, including a reply with no code and five seconds of silence.
 */
package prinetec.qrscannerbg

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * JUnit makes one instance per test method, so every test gets a freshly started server.
     */
    private val server = StubServer.local().start()

    @After
    fun stop() = server.stop()

    /** MainActivity without a stored token asks for login; the AuthActivity it starts. */
    private fun authFrom(main: MainActivity): Pair<Intent, AuthActivity> {
        // This throws when MainActivity started nothing, so each call also asserts that login was
        // requested.
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(AuthActivity::class.java.name, intent.component!!.className)
        // AuthActivity is built from the same intent that receiveResult later matches.
        return intent to Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
    }

    @Test
    fun loginStoresTheAccountAndOpensTheApp() {
        TestSupport.fresh()
        val main = TestSupport.start()
        val (intent, auth) = authFrom(main)
        val info = auth.findViewById<TextView>(R.id.info)
        val enter = auth.findViewById<View>(R.id.enter)

        enter.performClick()
        // An empty login and then an empty password are reported locally, without a server
        // request.
        assertEquals("Введите логин", info.text)
        auth.findViewById<EditText>(R.id.login).setText("operator")
        enter.performClick()
        assertEquals("Введите пароль", info.text)

        auth.findViewById<EditText>(R.id.password).setText("wrong")
        enter.performClick()
        // The button hides while a request is in flight and reappears with the error text.
        assertEquals(View.GONE, enter.visibility)
        TestSupport.awaitServer()
        assertEquals("Неверный логин или пароль", info.text)
        assertEquals(View.VISIBLE, enter.visibility)

        auth.findViewById<EditText>(R.id.password).setText("secret")
        enter.performClick()
        TestSupport.awaitServer()
        // Only the right password finishes the activity with RESULT_OK and stores login, password
        // and token.
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        assertTrue(auth.isFinishing)
        val settings = TestSupport.settings()
        assertEquals(listOf("operator", "secret"), listOf(settings.login, settings.password))
        // The stored token is valid on the server, because its startapp reply has a code field
        // starting with 0.
        assertEquals("0", server.answer("{\"cmd\":\"startapp\",\"token\":\"${settings.token}\"}")!!.substringAfter("\"code\":").take(1))

        // Handing the result back makes MainActivity build its pager with three pages.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, Intent())
        TestSupport.idle()
        assertTrue(!main.isFinishing)
        assertEquals(3, main.viewPager.adapter!!.count)
    }

    @Test
    fun backCancelsAndTheAppCloses() {
        TestSupport.fresh()
        val main = TestSupport.start()
        val (intent, auth) = authFrom(main)
        auth.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).resultCode)
        // The cancelled result is passed on unchanged, and MainActivity finishes on it.
        shadowOf(main).receiveResult(intent, shadowOf(auth).resultCode, shadowOf(auth).resultIntent)
        assertTrue(main.isFinishing)
    }

    @Test
    fun makerButtonOpensTheAppInProductionMode() {
        TestSupport.fresh()
        val (_, auth) = authFrom(TestSupport.start())
        auth.findViewById<View>(R.id.enterMaker).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        // The maker button skips the server and stores production mode.
        assertTrue(TestSupport.settings().isProduction)

        // The next start opens the app without login.
        assertNull(shadowOf(TestSupport.start()).nextStartedActivityForResult)
    }

    @Test
    fun storedTokenIsCheckedAtStart() {
        // A token issued by the server's own authenticate passes the startup check, so no login is
        // requested.
        TestSupport.fresh().token = server.authenticate("operator", "secret")!!
        val accepted = TestSupport.start()
        TestSupport.awaitServer()
        assertNull(shadowOf(accepted).nextStartedActivityForResult)

        TestSupport.settings().token = "forged"
        val refused = TestSupport.start()
        TestSupport.awaitServer()
        authFrom(refused)
        // A refused token sends the user to login and leaves the pager without an adapter.
        assertNull(refused.findViewById<ViewPager>(R.id.viewpagerXS).adapter)
    }

    @Test
    fun aReplyWithoutCodeOrNoReplyInFiveSecondsRefusesTheToken() {
        // The shared server is stopped so that a subclass with a fixed reply can bind the same
        // port.
        server.stop()
        // The two cases are a JSON reply without a code and no reply at all.
        for (reply in listOf("{\"body\":{}}", null)) {
            val odd = object : StubServer(StubServer.PORT, File("target/stubs/server.p12"), File("stubs/server/users.txt")) {
                override fun answer(request: String) = reply
            }.start()
            try {
                TestSupport.fresh().token = "any"
                val main = TestSupport.start()
                if (reply == null) {
                    // At 4900 ms the five seconds have not yet passed, so no login is requested
                    // yet; 200 ms more crosses the limit.
                    TestSupport.passTime(Duration.ofMillis(4900))
                    assertNull(shadowOf(main).nextStartedActivityForResult)
                    TestSupport.passTime(Duration.ofMillis(200))
                } else TestSupport.awaitServer()
                authFrom(main)
            } finally {
                // Each odd server is stopped even when an assertion fails, freeing the port for
                // the next pass.
                odd.stop()
            }
        }
    }
}
