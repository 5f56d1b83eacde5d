/*
 * Stores queued scan commands in a local SQLite table and reads them back newest first. One
 * process-wide instance is built lazily from the application context. pushReserve inserts one row
 * stamped with the current time. getReserveList walks a cursor through the Selector wrapper.
 * asyncRequest runs any declared method of the class by name on a new thread and delivers its
 * result through a Handler bound to the caller's thread.
 */
package prinetec.qrscannerbg.system

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler

import prinetec.qrscannerbg.model.ReserveData
import prinetec.qrscannerbg.view.Settings

import java.util.ArrayList

class DataBase(ctx: Context) : SQLiteOpenHelper(ctx, "data.sq", null, 2) {

    companion object {
        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second null check inside the lock stops two threads from each building a helper.
         */
        @Volatile
        private var mInstance: DataBase? = null
        fun getInstance(context: Context): DataBase {
            return mInstance
                    ?: synchronized(Settings::class) {
                        mInstance
                                ?: DataBase(context.applicationContext)
                                        .also { mInstance = it }
                    }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // onCreate runs only when the file does not exist yet, and onUpgrade is empty, so schema
        // changes here reach only fresh installs.
        db.execSQL("CREATE TABLE reserve(id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, date INTEGER, cmd TEXT,data TEXT,latitude TEXT,longitude,accuracy TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun pushReserve(cmd: String, lampString: String, latitude: String, longitude: String, accuracy: String) {
        val dbw = this.writableDatabase
        val values = ContentValues()
        values.put("cmd", cmd)
        values.put("data", lampString)
        values.put("latitude", latitude)
        values.put("longitude", longitude)
        values.put("accuracy", accuracy)
        // Epoch milliseconds, read back with getLong in getReserveList.
        values.put("date", System.currentTimeMillis())
        dbw.insert("reserve", null, values)
        dbw.close()
    }

    fun getReserveList(): ArrayList<ReserveData> {
        val db = readableDatabase
        val outList = ArrayList<ReserveData>()
        // The highest autoincrement id comes first, so the list runs newest to oldest; on an empty
        // table first() returns false and an empty list is returned.
        val cursor = db.rawQuery("SELECT * FROM reserve ORDER BY id DESC ", null)
        var out = Selector(cursor)
        if (out.first()) {
            do {
                outList.add(ReserveData(out.getLong("date"), out.getString("cmd"), out.getString("data"), out.getString("latitude"), out.getString("longitude"), out.getString("accuracy")));
            } while (out.next())
        }
        out.end()
        return outList
    }


    /**
     * Looks up the column index by name on every read; the caller positions the cursor with first
     * and next and must call end to close it.
     */
    class Selector(private val cursor: Cursor) {
        fun getInt(field: String): Int {
            return cursor.getInt(cursor.getColumnIndex(field))
        }

        fun getLong(field: String): Long {
            return cursor.getLong(cursor.getColumnIndex(field))
        }

        fun getString(field: String): String {
            return cursor.getString(cursor.getColumnIndex(field))
        }

        fun first(): Boolean {
            return cursor.moveToFirst()
        }

        fun next(): Boolean {
            return cursor.moveToNext()
        }

        fun end() {
            cursor.close()
        }
    }

    interface IResponse {
        fun onComplete(res: Any?)
    }

    // Runs the declared method with the given name on a background thread and posts its result back
    fun asyncRequest(method: String, res: IResponse?, vararg args: Any?) {
        val methods = DataBase::class.java.declaredMethods
        for (x in methods.indices) {
            if (methods[x].name == method) {
                // Created on the calling thread, so that thread needs a Looper, and onComplete
                // runs back on it.
                val ui = Handler()
                Thread {
                    val response = methods[x].invoke(this@DataBase, *args)
                    // Kotlin functions returning Unit compile to void, so methods such as
                    // pushReserve never call back.
                    if (methods[x].returnType != Void.TYPE) ui.post { res?.onComplete(response) }
                }.start()
                break
            }
        }
    }

}
