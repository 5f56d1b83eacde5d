/*
 * Blocking Room access to the Reserve table, where rows are added, read one at a time or together,
 * changed by status and cleared together.
 */
package prinetec.qrscannerbg.data.reserve

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ReserveDao {

    @Query("SELECT * FROM Reserve")
    fun getAll(): List<Reserve>

    @Query("DELETE FROM Reserve")
    fun deleteAll()

    @Query("SELECT * FROM Reserve WHERE id = :id")
    fun getById(id: Int): Reserve

    /**
     * A new Reserve keeps id 0, so Room generates its key; a row with an existing id is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(reserve: Reserve)

    @Query("UPDATE Reserve SET status = :status WHERE id = :id")
    fun updateStatus(id: Int, status: Int)

    /**
     * Counts only rows whose status is 2.
     */
    @get:Query("SELECT COUNT(*) FROM Reserve WHERE Reserve.status = 2")
    val failedcount: Int

}
