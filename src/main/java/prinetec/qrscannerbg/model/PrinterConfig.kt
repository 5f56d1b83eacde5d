/*
 * Mutable holder of integer printer settings, each starting at zero.
 */
package prinetec.qrscannerbg.model

class PrinterConfig {

    var DENSITY = 0
    var SPEED = 0
    var DPI = 0
    var GAP_SIZE = 0
    var PAPER_SIZE = 0
    var PAPER_WIDTH = 0
    var OFFSET = 0
    var BLINE_SIZE = 0

}
