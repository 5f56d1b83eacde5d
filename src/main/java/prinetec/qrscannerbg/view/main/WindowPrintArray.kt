/*
 * Shows a popup that prints a batch of labels from a model;date;serial string, with a number of
 * unique serials, each printed a set number of times. setup parses the string and counts, and
 * onShowElement fills the summary fields. The start button launches an AsyncPrinter thread that
 * steps through serials and copies every 500 ms. Each step is posted back through asyncEvents,
 * which moves the progress bar and forwards the text to the IWindowEvents listener. Stopping and
 * closing each need three quick clicks, and stopping joins the worker on the calling thread.
 */
package prinetec.qrscannerbg.view.main

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import prinetec.qrscannerbg.R
import prinetec.qrscannerbg.view.base.PopupFragmentDialog

class WindowPrintArray( context: Context) : PopupFragmentDialog(context) {

    var tModel: TextView? = null
    var tDate: TextView? = null
    var tUniqeCount: TextView? = null
    var tCopyCount: TextView? = null
    var tsnStart: TextView? = null
    var tsnEnd: TextView? = null
    var tResult : TextView? = null

    var tProgressInfo : TextView? = null

    var progress : ProgressBar? = null

    var maxCount : Int = 0
    var mCount : Int = 0
    var mCopyCount : Int = 0
    var mSerialIncrement : Int = 0
    var mModel : String = "-"
    var mDate : String = "-"
    var mSerial : String = "-"
    var mSymbCount: Int = 0

    var bStartPrint: TextView? = null
    var bStopPrint: TextView? = null

    var cancelWindow : TextView? = null

    /**
     * Receives the print and server callbacks. While this is null, the progress bar still advances
     * but nothing is printed or sent.
     */
    var events : WindowPrintArray.IWindowEvents? = null

    /**
     * Holds the worker of the latest run. It is replaced on each start and never reset to null, so
     * stopPrint acts on whichever run was started last.
     */
    var currentAsync : AsyncPrinter? = null

    override fun onCreateView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.window_print_array, null, false)
    }

    override fun onActivityCreated(view: View) {

        // Views are looked up on mainView, not the view argument. initView must run after these
        // lookups because it attaches listeners to the buttons found here.
        tModel = mainView?.findViewById(R.id.model)
        tDate = mainView?.findViewById(R.id.date)
        tUniqeCount = mainView?.findViewById(R.id.uniqeCount)
        tCopyCount = mainView?.findViewById(R.id.copyCount)
        tsnStart = mainView?.findViewById(R.id.snStart)
        tsnEnd = mainView?.findViewById(R.id.snEnd)
        tResult = mainView?.findViewById(R.id.result)
        tProgressInfo = mainView?.findViewById(R.id.progressInfo)

        progress = mainView?.findViewById(R.id.progress)

        bStartPrint = mainView?.findViewById(R.id.startPrint)
        bStopPrint = mainView?.findViewById(R.id.stopPrint)
        cancelWindow = mainView?.findViewById(R.id.cancelWindow)

        initView()

    }

    fun setup( qrString : String, count : Int, copyCount : Int, serialIncrement: Int, symbCount: Int) {
        // The string needs at least three ';'-separated fields, or the index reads below throw,
        // and any extra fields are ignored. For example, "A;B;00001" gives model A and date B.
        val dat = qrString.split(";")
        mCount = count
        mCopyCount = copyCount
        mSerialIncrement = serialIncrement
        mSymbCount = symbCount
        mModel = dat[0]
        mDate = dat[1]
        mSerial = dat[2]

        // This is the total number of labels, unique ones times copies. For example, 4 unique with
        // 3 copies each gives 12, which becomes the progress bar maximum when the window shows.
        maxCount = mCount*mCopyCount

    }

    override fun onShowElement() {
        tModel?.text = mModel
        tDate?.text = mDate
        tUniqeCount?.text = mCount.toString()
        tCopyCount?.text = mCopyCount.toString()
        // Serials are zero-padded to five digits. The end value is the last serial printed, so a
        // start of 7 and a count of 10 shows 00007 and 00016.
        tsnStart?.text = "%05d".format(mSerialIncrement)
        tsnEnd?.text = "%05d".format(mSerialIncrement+mCount-1)

        tResult?.text = (mCount*mCopyCount).toString()
        progress?.max = maxCount
    }

    /**
     * Start of the current three-click window for closing. It is set at construction, so a first
     * click within a second of creation only raises clickCount.
     */
    var clickTime = System.currentTimeMillis()
    var clickCount : Int = 0

    var stopClickTime = System.currentTimeMillis()
    var stopClickCount : Int = 0



    private fun initView() {


        bStartPrint?.setOnClickListener {
            if(currentAsync == null) {
                // A new AsyncPrinter is built for every start because a Thread can only be started
                // once. Each run restarts at mSerialIncrement with a symbol count of 0.
                currentAsync = AsyncPrinter( asyncEvents ).apply {
                    config(this@WindowPrintArray.mModel, this@WindowPrintArray.mDate, this@WindowPrintArray.mCount,
                        this@WindowPrintArray.mCopyCount, this@WindowPrintArray.mSerialIncrement, 0)
                }
                currentAsync?.start()

                bStopPrint?.visibility = View.VISIBLE
                bStartPrint?.visibility = View.GONE
            } else {
                currentAsync = AsyncPrinter( asyncEvents ).apply {
                    config(this@WindowPrintArray.mModel, this@WindowPrintArray.mDate, this@WindowPrintArray.mCount,
                        this@WindowPrintArray.mCopyCount, this@WindowPrintArray.mSerialIncrement, 0)
                }
                currentAsync?.start()

                bStopPrint?.visibility = View.VISIBLE
                bStartPrint?.visibility = View.GONE
            }
        }

        // Stopping requires three clicks within one second
        bStopPrint?.setOnClickListener {
            // Example: clicks at 0, 400 and 900 ms count 1, 2 and 3 and stop the run. The window
            // is measured from the first click, so a third click at 1100 ms starts a new count of
            // 1 instead.
            if(  System.currentTimeMillis() > stopClickTime + 1000 ) {
                stopClickTime = System.currentTimeMillis()
                stopClickCount = 1
                Toast.makeText(context, "Нажмите 3 раза подряд в течении 1 секунды",
                    Toast.LENGTH_SHORT).show()
            } else {
                stopClickCount++
                if(stopClickCount > 2) {
                    stopPrint()
                }
            }
        }

        // Closing requires three clicks within one second
        cancelWindow?.setOnClickListener {
            if(  System.currentTimeMillis() > clickTime + 1000 ) {
                clickTime = System.currentTimeMillis()
                clickCount = 1
                Toast.makeText(context, "Нажмите 3 раза подряд в течении 1 секунды",
                    Toast.LENGTH_SHORT).show()
            } else {
                clickCount++
                if(clickCount > 2) {
                    hideFragment()
                }
            }
        }
    }

    private fun stopPrint() {
        // Clearing isRunning lets run() leave its loop after the current pass. join() then blocks
        // this thread until that happens, which can take up to the 500 ms sleep.
        currentAsync?.apply {
            if (!isInterrupted) {
                this.isRunning = false
                bStopPrint?.visibility = View.GONE
                join()
                // The start button reappears only one second after stopping, so a new run cannot
                // begin at once.
                Handler().postDelayed( {
                    bStartPrint?.visibility = View.VISIBLE
                }, 1000 )
                progress?.progress = 0
                tProgressInfo?.text = "--/--/-----"
            }
        }
    }


    /**
     * Runs on its own thread and hands every progress and print event to the Handler's thread. Its
     * only direct output is writing each label string to standard output.
     */
    class AsyncPrinter(val events : IAsyncPrinter  ) : Thread() {
        /**
         * Marked volatile because stopPrint clears it from the UI thread while run reads it on
         * this thread.
         */
        @Volatile var isRunning : Boolean = true
        var mCount : Int = 0
        var mCopyCount : Int = 0
        var mSerialIncrement : Int = 0
        var mModel : String = "-"
        var mDate : String = "-"
        /**
         * The no-argument Handler binds to the Looper of the thread that constructs this object.
         * Events therefore reach the UI thread only when AsyncPrinter is created there, as it is
         * in the start click.
         */
        var ui : Handler = Handler()
        var mSymbCount: Int = 0

        fun config( model: String, date : String, count: Int, copyCount : Int, serial : Int, symb: Int ) {
            this.mModel = model
            this.mDate = date
            this.mCount = count
            this.mCopyCount = copyCount
            this.mSerialIncrement = serial
            this.mSymbCount = symb
        }

        override fun run() {
            var cIndex : Int = 0
            var index : Int = 0
            // All copies of one serial go out before the next serial. With count 2, copyCount 3
            // and serial 7, the passes are 00007 unique, copy, copy, then 00008 unique, copy,
            // copy. Index then reaches 2, and the loop ends after about 3 s.
            while( !isInterrupted && isRunning ) {
                val serial = "%05d".format( index+mSerialIncrement)
                val outString = mModel+";"+mDate+";"+serial
                println("OUT::"+outString)

                ui.post {
                    events.updateUI( index+1, cIndex+1, serial )
                }
                Thread.sleep(500)

                // Only the first pass of a serial (cIndex 0) is the unique one that is also sent
                // to the server.
                if(cIndex == 0) {
                    ui.post {
                        events.onPrintUniq( outString )
                    }

                } else {
                    ui.post {
                        events.onPrintCopy(outString)
                    }
                }

                // With a copy count of 1 or less this test is never true, so each pass moves to
                // the next serial and only unique labels are produced.
                if ( cIndex<mCopyCount-1 ) {
                    cIndex++
                } else {
                    cIndex = 0
                    index++
                }
                // The end is checked after each pass, not before the first, so every run produces
                // at least one label.
                if( index >= mCount ) {
                    isRunning = false
                }
            }
        }
    }


    private val asyncEvents = object : IAsyncPrinter {
        override fun updateUI(index: Int, cIndex: Int, serial: String) {
            // index and cIndex are 1-based, so the last label fills the bar.
            progress?.progress = (index - 1) * mCopyCount + cIndex
            tProgressInfo?.text = index.toString()+"/"+cIndex+"/"+serial
        }

        // Copies are only printed, never sent to the server.
        override fun onPrintCopy(qstring: String) {
            events?.onPrint(qstring)
        }

        override fun onPrintUniq(qstring: String) {
            events?.onPrint(qstring)
            events?.onSendToServer(qstring)
        }

    }



    /**
     * Callbacks from the worker, each delivered on the Handler's thread, with index and cIndex
     * counted from 1.
     */
    interface IAsyncPrinter {
        fun updateUI( index : Int, cIndex : Int, serial : String )
        fun onPrintCopy( qstring : String )
        fun onPrintUniq( qstring : String )
    }

    /**
     * onPrint receives every label, while onSendToServer receives only the first copy of each
     * serial.
     */
    interface IWindowEvents {
        fun onSendToServer( qstring : String )
        fun onPrint( qstring : String )
    }

}
