/*
 * Abstract ViewModel base whose onCleared override does nothing.
 */
package prinetec.qrscannerbg.view.base

import androidx.lifecycle.ViewModel

abstract class BaseViewModel : ViewModel() {
    companion object {
         private const val TAG = "BaseViewModel"
    }

    override fun onCleared() {
    }
}
