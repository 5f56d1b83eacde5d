/*
 * Room entity for one stored row; the database assigns id on insert.
 */
package prinetec.qrscannerbg.data.reserve

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class Reserve (var date: Long, var cmd: String, var data: String, var latitude: String, var longitude: String, var accuracy: String, var status: Int) {

    @PrimaryKey(autoGenerate = true)
    var id: Int  = 0

}
