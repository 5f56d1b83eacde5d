package prinetec.qrscannerbg.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Fetches or creates the view model through the shared factory and returns it.
 */
fun <T : ViewModel> Fragment.obtainViewModel(viewModelClass: Class<T>): T {
        return ViewModelProvider(this, ViewModelFactory.getInstance()).get(viewModelClass)
}

fun <T : ViewModel> AppCompatActivity.obtainViewModel(viewModelClass: Class<T>): T {
        return ViewModelProvider(this, ViewModelFactory.getInstance()).get(viewModelClass)
}
