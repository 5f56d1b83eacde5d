/*
 * Declares an empty class with no members or behavior.
 */
package prinetec.qrscannerbg.model

class ReserveDataExternalSyntheticBackport0
