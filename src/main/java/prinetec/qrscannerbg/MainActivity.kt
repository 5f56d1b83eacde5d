/*
 * Hosts the main pager and decides at launch whether the user may reach it. onCreate restores the
 * saved page and connects the printer model's connection events to a progress window. It then
 * checks a stored token, starts directly in production mode, or opens AuthActivity, and each
 * successful path ends in startApplication. startApplication first shows the permission window
 * when the manager reports that permissions are needed, and the manager's callbacks call
 * startApplication again whether access was granted or refused. Only on the branch with no
 * permissions needed are the pager built and the printer model started. The current page survives
 * recreation through the saved instance state.
 */
package prinetec.qrscannerbg

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import prinetec.qrscannerbg.system.Session
import prinetec.qrscannerbg.utils.ViewModelFactory
import prinetec.qrscannerbg.view.MainPagerAdapter
import prinetec.qrscannerbg.view.base.MenuSelector
import prinetec.qrscannerbg.view.base.SwipeDisabledViewPager
import prinetec.qrscannerbg.view.connection.PrinterModel
import prinetec.qrscannerbg.view.connection.WindowConnection
import prinetec.qrscannerbg.view.windows.WindowPermissionManager

class MainActivity : AppCompatActivity() {

    /**
     * Page to show when the pager is built: 0 on a fresh start, or the saved page after
     * recreation.
     */
    var viewPagerPosition = 0
    lateinit var viewPager: SwipeDisabledViewPager
    lateinit var mainPagerAdapter: MainPagerAdapter

    private lateinit var windowConnection: WindowConnection
    private lateinit var windowPermissionManager: WindowPermissionManager
    private lateinit var printerModel: PrinterModel
    private lateinit var session: Session

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        windowConnection = WindowConnection(this)
        windowPermissionManager =  WindowPermissionManager(this)


        setContentView(R.layout.activity_main)

        printerModel = ViewModelProvider(this, ViewModelFactory.getInstance()).get(PrinterModel::class.java)

        session = ViewModelProvider(this, ViewModelFactory.getInstance()).get(Session::class.java)

        // Must run before initPager so that setCurrentItem and the menu selector see the restored
        // page.
        if (savedInstanceState != null) {
            viewPagerPosition = savedInstanceState.getInt("viewPager_currentItem")
        }

        // The printer model calls these around a connection attempt, showing the window at the
        // start and hiding it at the end.
        printerModel.eventsConnection = object : PrinterModel.iConnection {
            override fun onConnectStart() {
                windowConnection.showFragment()
            }

            override fun onConnectEnd() {
                windowConnection.hideFragment()
            }
        }


        // A stored token is checked through the session; any error sends the user to log in again.
        if(session.isAuthToken()) {
            session.checkToken(object : Session.IAuth {
                override fun onSuccess() {
                    println("SUCCESSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS")
                    startApplication()
                }

                override fun onError(code: Int, msg: String) {
                    startAuthActivity()
                }
            })
        }else {

            if(session.isProduction()){
                startApplication()
            }else{
                startAuthActivity()
            }

        }

        // Both outcomes continue into startApplication, so a refused permission does not stop the
        // app from starting.
        windowPermissionManager.setEvents(object : WindowPermissionManager.IPermissions{
            override fun onSuccessPermission() {
                startApplication()
            }

            override fun onErrorPermission() {
                startApplication()
            }
        })

    }

    fun startApplication(){

        // On this branch the pager is not built yet; that happens when a permission callback calls
        // this method again.
        if(windowPermissionManager.needSetPermission()) {
            windowPermissionManager.showFragment()
            windowPermissionManager.requestPermissions()
        } else {
            // post queues startModel on the pager's UI queue, so it runs after the adapter and the
            // current item have been set.
            initPager().post {
                printerModel.startModel()
            }
        }

    }

    fun startAuthActivity(){
        val intent = Intent(this, AuthActivity::class.java)
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode){
            1 -> {
                when(resultCode){
                    Activity.RESULT_OK -> startApplication()
                    // Backing out of login closes the main screen; other result codes are ignored.
                    Activity.RESULT_CANCELED -> finish()
                }
            }
        }

    }

    public fun initPager(): SwipeDisabledViewPager {
        viewPager = findViewById(R.id.viewpagerXS)
        mainPagerAdapter = MainPagerAdapter(supportFragmentManager, this)
        // Keeps two pages on each side alive, so switching tabs does not recreate their fragments.
        viewPager.setOffscreenPageLimit(2)
        viewPager.setAdapter(mainPagerAdapter)
        viewPager.setCurrentItem(viewPagerPosition)

        val menuSelector = findViewById<MenuSelector>(R.id.menuSelector)
        menuSelector.setSelectIndex(viewPagerPosition)
        // Menu taps set the pager page directly; the menu's own index starts at the restored page.
        menuSelector.setOnSelectEvent(object : MenuSelector.Callbacks {
            override fun onItemSelected(i: Int) {
                viewPager.setCurrentItem(i)
            }
        })

        return viewPager
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Permission results for request code 777 go to the manager; other codes are dropped.
            777 -> windowPermissionManager.responsePermissions(permissions, grantResults)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Guarded because the pager is created only in initPager, which may not have run yet, for
        // example while AuthActivity is still open.
        if (::viewPager.isInitialized) outState.putInt("viewPager_currentItem", viewPager.currentItem)
    }

    override fun onDestroy() {
        super.onDestroy()
    }


}
