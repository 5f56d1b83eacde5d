package prinetec.qrscannerbg.model

/**
 * Field types differ from Reserve: date is Int here and data is Long.
 */
data class ReserveData(val date: Int, val cmd: String, val data: Long, val latitude: String, val longitude: String, val accuracy: String)
