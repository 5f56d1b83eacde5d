/*
 * Supplies a FragmentPagerAdapter with three fixed pages and tracks which fragment is currently
 * primary. When the pager switches pages, it calls onFragmentHide on the old fragment and then
 * onFragmentShow on the new one. Each fragment passed to setPrimaryItem is cast to IFragmentCalls,
 * so every page must implement that interface.
 */
package prinetec.qrscannerbg.view

import android.content.Context
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import prinetec.qrscannerbg.view.base.IFragmentCalls
import prinetec.qrscannerbg.view.connection.FragmentBluetooth
import prinetec.qrscannerbg.view.main.FragmentMain
import prinetec.qrscannerbg.view.settings.FragmentSettings

class MainPagerAdapter(fm: FragmentManager, var ctx : Context) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private var mCurrentFragment: Fragment? = null

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> FragmentMain.newInstance()
            1 -> FragmentBluetooth.newInstance()
            2 -> FragmentSettings.newInstance()
            else -> FragmentMain.newInstance()
        }
    }
    /**
     * Must match the number of distinct positions handled in getItem.
     */
    override fun getCount(): Int {
        return 3
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        // The pager calls setPrimaryItem repeatedly for the same page, so the identity check makes
        // the show and hide callbacks fire only when the primary fragment actually changes.
        if (getCurrentFragment() !== obj) {
            if(mCurrentFragment != null) (mCurrentFragment as IFragmentCalls).onFragmentHide()
            mCurrentFragment = obj as Fragment?
            (mCurrentFragment as IFragmentCalls).onFragmentShow()
        }
        super.setPrimaryItem(container, position, obj)
    }
    fun getCurrentFragment() : Fragment? {
        return mCurrentFragment
    }
}
