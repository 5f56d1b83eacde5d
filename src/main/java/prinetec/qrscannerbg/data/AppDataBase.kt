/*
 * Keeps one lazily built Room database of Reserve rows for the process; callers get it through
 * getInstance and reach the table through reserveDao.
 */
package prinetec.qrscannerbg.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import prinetec.qrscannerbg.data.reserve.Reserve
import prinetec.qrscannerbg.data.reserve.ReserveDao

@Database(entities = [Reserve::class], version = 5, exportSchema = false)
abstract class AppDataBase : RoomDatabase() {

    abstract fun reserveDao(): ReserveDao

    companion object {

        @Volatile private var INSTANCE: AppDataBase? = null

        fun getInstance(context: Context): AppDataBase =
            INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building a database.
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }

        /**
         * With no migration for a version change, every table is dropped and recreated, so stored
         * rows are lost.
         */
        private fun buildDatabase(context: Context) =
            Room.databaseBuilder(context.applicationContext, AppDataBase::class.java, "qscan.db").fallbackToDestructiveMigration()
                .build()
    }
}
