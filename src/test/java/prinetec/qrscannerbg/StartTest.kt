/*
 * Covers start-up and navigation of MainActivity under Robolectric. A fresh process without
 * permissions shows a window and requests them with code 777. A refusal requests again, and a
 * grant closes the window and fills the pager with three pages. The menu selector's children
 * switch the pager, and both selectors colour the first item with the active colour. The exit
 * button clears the token and restarts MainActivity, and that restart opens AuthActivity for a
 * result.
 */
package prinetec.qrscannerbg

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import prinetec.qrscannerbg.utils.obtainViewModel
import prinetec.qrscannerbg.view.base.MenuSelector
import prinetec.qrscannerbg.view.base.VerticalMenuSelector
import prinetec.qrscannerbg.view.connection.PrinterModel
import prinetec.qrscannerbg.view.connection.FragmentBluetooth
import prinetec.qrscannerbg.view.main.FragmentMain
import prinetec.qrscannerbg.view.settings.FragmentSettings

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startAsksForPermissionsThenOpensThePager() {
        // reset() grants nothing, unlike fresh(), so the app finds its permissions missing and has
        // to ask.
        TestSupport.reset()
        TestSupport.settings().isProduction = true
        val activity = TestSupport.start()

        val window = ShadowDialog.getLatestDialog()
        assertTrue(window.isShowing)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(777, request.requestCode)
        // Only the first four entries of PERMISSIONS, in this order, are requested;
        // BLUETOOTH_CONNECT is not among them.
        assertEquals(TestSupport.PERMISSIONS.take(4), request.requestedPermissions.toList())

        // A refusal asks again; the grant closes the window and opens the pager.
        TestSupport.answerPermissions(activity, false)
        assertTrue(window.isShowing)
        // A different request object proves that the refusal made the app request again, rather
        // than leaving the old one.
        assertNotSame(request, shadowOf(activity).lastRequestedPermission)
        TestSupport.answerPermissions(activity, true)
        // Idling lets the grant's posted work close the window and set up the pager before the
        // checks.
        TestSupport.idle()
        assertTrue(!window.isShowing)
        assertEquals(3, activity.viewPager.adapter!!.count)
    }

    @Test
    fun menuSwitchesPages() {
        val activity = TestSupport.startProduction()
        val menu = activity.findViewById<MenuSelector>(R.id.menuSelector)
        val pages = listOf(FragmentMain::class.java, FragmentBluetooth::class.java, FragmentSettings::class.java)
        // Order 1, 2, 0 makes every click change the page, the last returning to the first; each
        // step checks both currentItem and the adapter's current fragment class.
        for (i in listOf(1, 2, 0)) {
            menu.getChildAt(i).performClick()
            TestSupport.idle()
            assertEquals(i, activity.viewPager.currentItem)
            assertEquals(pages[i], activity.mainPagerAdapter.getCurrentFragment()!!.javaClass)
        }
        // TestSupport and the activity's obtainViewModel must return the very same PrinterModel
        // from the activity's store.
        assertSame(TestSupport.printerModel(activity), activity.obtainViewModel(PrinterModel::class.java))
    }

    @Test
    fun menusShowTheSelectedItemInTheActiveTextColour() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ms_text_color, "#FF0000")
            .addAttribute(R.attr.ms_active_text_color, "#00FF00").build()
        val context = RuntimeEnvironment.getApplication()
        val colours = listOf(MenuSelector(context, attrs).btnArray.map { it.view.currentTextColor },
            VerticalMenuSelector(context, attrs).btnArray.map { it.view.currentTextColor })
        // Each selector is expected to have three buttons: the first, selected one takes
        // ms_active_text_color (opaque green) and the rest take ms_text_color (opaque red).
        val expected = listOf(Color.GREEN, Color.RED, Color.RED)
        assertEquals(listOf(expected, expected), colours)
    }

    @Test
    fun exitClearsTheAccountAndTheRestartAsksForLogin() {
        val activity = TestSupport.startProduction()
        TestSupport.settings().token = "stored"
        // Child 2 is the settings page, whose layout holds exitAccount.
        activity.findViewById<MenuSelector>(R.id.menuSelector).getChildAt(2).performClick()
        TestSupport.idle()

        activity.findViewById<View>(R.id.exitAccount).performClick()
        assertEquals("", TestSupport.settings().token)
        assertTrue(activity.isFinishing)
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)

        // Launching the restart intent as a new activity shows that, with the token now empty,
        // MainActivity starts AuthActivity for a result.
        val again = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertEquals(AuthActivity::class.java.name, shadowOf(again).nextStartedActivityForResult.intent.component!!.className)
    }
}
