/*
 * Shows a login screen whose outcome goes back to the caller as an activity result. The enter
 * button checks that both fields are filled, then passes them to the Session view model and waits
 * on its callback. On success it returns RESULT_OK; on error it shows the button again along with
 * the message. The second button skips login by setting production mode in the session settings,
 * and back returns RESULT_CANCELED.
 */
package prinetec.qrscannerbg

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import prinetec.qrscannerbg.system.Session
import prinetec.qrscannerbg.utils.ViewModelFactory

class AuthActivity : AppCompatActivity() {

    private lateinit var session: Session

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_auth)

        // Obtained through the same ViewModelFactory instance that MainActivity uses.
        session = ViewModelProvider(this, ViewModelFactory.getInstance()).get(Session::class.java)

        initViews()
    }

    private fun initViews(){

        findViewById<View>(R.id.enter).setOnClickListener { startAuth() }
        findViewById<View>(R.id.enterMaker).setOnClickListener { startMaker() }

    }

    private fun startMaker(){
        // Returns OK without credentials; MainActivity starts the app on any RESULT_OK.
        session.settings.isProduction = true

        val intent = Intent()
        setResult(Activity.RESULT_OK, intent);
        finish()
    }

    private fun startAuth(){
        val mLogin = findViewById<EditText>(R.id.login).text.toString()
        val mPassword = findViewById<EditText>(R.id.password).text.toString()
        val info = findViewById<TextView>(R.id.info)
        // Made visible before validation so that each empty-field message below is shown.
        info.visibility = View.VISIBLE

        if(mLogin.isEmpty()) {
            info.text = "Введите логин"
            return
        }

        if(mPassword.isEmpty()) {
            info.text = "Введите пароль"
            return
        }

        info.text = "Авторизация..."
        // Hiding the enter button stops a second auth request while one is pending; onError shows
        // it again.
        findViewById<TextView>(R.id.enter).visibility = View.GONE
        session.auth(mLogin, mPassword, object : Session.IAuth{
            override fun onSuccess() {
                val intent = Intent()
                setResult(Activity.RESULT_OK, intent);
                finish()
            }

            override fun onError(code: Int, msg: String) {
                findViewById<TextView>(R.id.enter).visibility = View.VISIBLE
                info.text = msg
            }
        })

    }

    override fun onBackPressed() {
        val intent = Intent()
        setResult(Activity.RESULT_CANCELED, intent);
        finish()
    }

}
