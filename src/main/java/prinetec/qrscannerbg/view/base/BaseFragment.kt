/*
 * Base for fragments that require their host to be an AppCompatActivity. The host is held in
 * appCompatActivity from onAttach until onDetach. The class provides activity-scoped ViewModel
 * lookup through ViewModelFactory and a keyboard-hiding helper. It also gives empty defaults for
 * IFragmentCalls, so subclasses override only the callbacks they need.
 */
package prinetec.qrscannerbg.view.base

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import prinetec.qrscannerbg.utils.ViewModelFactory

abstract class BaseFragment : Fragment(), IFragmentCalls {
    var appCompatActivity: AppCompatActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            appCompatActivity = (context as AppCompatActivity)
        } catch (e: ClassCastException) {
            // Rethrows with a message that names the required host type.
            throw ClassCastException(context.toString() + " must be " + AppCompatActivity::class.qualifiedName)
        }
    }

    override fun onDetach() {
        appCompatActivity = null
        super.onDetach()
    }

    fun <T : ViewModel> ActivityModel(modelClass: Class<T>): T {
        // The model is scoped to the activity, so all fragments of the same activity asking for
        // the same class get one shared instance.
        return ViewModelProvider(requireActivity(), ViewModelFactory.getInstance()).get(modelClass)
    }

    fun hideSoftKeyboard(view: View) {
        // The cast throws if the fragment is not attached, because context is then null.
        val imm = (context as Context).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onBackPress() : Boolean{
        // By default this reports true to the caller.
        return true
    }

    override fun onFragmentShow() {

    }

    override fun onFragmentHide() {
    }

    override fun onRequestAccessResult(success: Boolean) {
    }

    companion object {
        const val TAG = "BaseFragment"
    }

}
