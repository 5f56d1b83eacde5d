package prinetec.qrscannerbg.model

/**
 * A row of the reserve table: Reserve's fields without the status.
 */
data class ReserveData(val date: Long, val cmd: String, val data: String, val latitude: String, val longitude: String, val accuracy: String)
