/*
 * Builds the app's view models from one shared pair of Settings and ReserveDao. getInstance
 * creates the factory lazily from App.app and keeps a single instance.
 */
package prinetec.qrscannerbg.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import prinetec.qrscannerbg.App
import prinetec.qrscannerbg.data.reserve.ReserveDao
import prinetec.qrscannerbg.system.Session
import prinetec.qrscannerbg.view.Settings
import prinetec.qrscannerbg.view.connection.PrinterModel

class ViewModelFactory(private val settings: Settings,private val dbReserve: ReserveDao) : ViewModelProvider.NewInstanceFactory() {
    companion object {
        @Volatile
        private var INSTANCE: ViewModelFactory? = null
        fun getInstance() =
                INSTANCE ?: synchronized(ViewModelFactory::class) {
                    INSTANCE ?: ViewModelFactory(Settings.getInstance(App.app),
                            inDataBase(App.app).reserveDao()).also { INSTANCE = it }
                }
    }
    override fun <T : ViewModel> create(modelClass: Class<T>):  T =
            with(modelClass) {
                when {
                    isAssignableFrom(PrinterModel::class.java)->PrinterModel(settings)
                    isAssignableFrom(Session::class.java)->Session(settings,dbReserve)
                    else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
                }
            } as T
}
