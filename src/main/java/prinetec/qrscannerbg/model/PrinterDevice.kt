/*
 * Immutable address and name pair; two devices are equal when both match.
 */
package prinetec.qrscannerbg.model

data class PrinterDevice(
    val address: String,
    val name: String
)
