/*
 * Robolectric tests of the reports sent to the server for mount, unmount and print, and of the
 * parts that back them. These are the Reserve table that keeps failed reports, their resending by
 * the delivery code, ServerHost's request exchange, DataBase's reserve list, and ThreadRunPool's
 * checker thread. Each test gets its own StubServer, stopped after it. startLoggedIn stores a
 * token from that server, starts the app and waits for the startup check.
 */
package prinetec.qrscannerbg

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import prinetec.qrscannerbg.ScanTest.Companion.frame
import prinetec.qrscannerbg.data.reserve.Reserve
import prinetec.qrscannerbg.model.ReserveData
import prinetec.qrscannerbg.system.DataBase
import prinetec.qrscannerbg.utils.ThreadRunPool
import stubs.Report
import stubs.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
// Instrumented, GuaranteedDelivery reads Robolectric's clock for its 30 s period.
@Config(instrumentedPackages = ["prinetec.qrscannerbg.system.delivery"])
class ReportTest {
    private val server = StubServer.local().start()

    @After
    fun stop() = server.stop()

    /** The app logged in as operator, showing the Main page. */
    private fun startLoggedIn(): MainActivity {
        TestSupport.fresh().token = server.authenticate("operator", "secret")!!
        return TestSupport.start().also { TestSupport.awaitServer() }
    }

    @Test
    fun mountAndUnmountReportTheCodeAndTheLocation() {
        val main = ScanTest.mainPage(startLoggedIn())
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.75; longitude = 37.62; accuracy = 5f }
        val locationManager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The shadow LocationManager passes the fix to registered listeners, such as
        // SubFragmentLocation, and idle delivers it.
        shadowOf(locationManager).simulateLocation(location)
        TestSupport.idle()
        ScanTest.camera(main).frame("LAMP7;2024-05-06;12345678;hall")

        main.buttonMount.performClick()
        TestSupport.awaitServer()
        main.buttonUnmount.performClick()
        TestSupport.awaitServer()
        // Both reports carry the user, the scanned code, and the location as strings; an accuracy
        // of 5f is sent as 5.0.
        assertEquals(listOf("mount", "unmount").map { Report(it, "operator", "LAMP7;2024-05-06;12345678;hall", "55.75", "37.62", "5.0") },
            server.reports)
    }

    @Test
    fun aReportTheServerMissesIsKeptAsFailed() {
        val main = ScanTest.mainPage(startLoggedIn())
        // The Reserve table is used through onWorker and cleared so that only this test's row is
        // counted.
        TestSupport.onWorker { TestSupport.reserve().deleteAll() }
        ScanTest.camera(main).frame("LAMP7;2024-05-06;12345678;hall")
        // The server is stopped after the scan, so the mount request cannot be answered.
        server.stop()

        main.buttonMount.performClick()
        // Five seconds pass so the unanswered request gives up and its report is stored as failed.
        TestSupport.passTime(Duration.ofSeconds(5))
        TestSupport.eventually { TestSupport.onWorker { TestSupport.reserve().failedcount } == 1 }
        val row = TestSupport.onWorker { TestSupport.reserve().getAll() }.single()
        // With no location fix, the row holds zeros, with six decimals for the coordinates and
        // three for accuracy.
        assertEquals(listOf("mount", "LAMP7;2024-05-06;12345678;hall", "0.000000", "0.000000", "0.000"),
            listOf(row.cmd, row.data, row.latitude, row.longitude, row.accuracy))
    }

    @Test
    fun failedReportsAreResentOnceTheServerAnswers() {
        startLoggedIn()
        val reserve = TestSupport.reserve()
        TestSupport.onWorker {
            reserve.deleteAll()
            // Of the two rows, only the status 2 row is sent on the next pass, and both end with
            // status 1; so 2 marks a report still to send and 1 one already done.
            reserve.insert(Reserve(0, "print", "ASTRO1;2024-05-06;00001", "1.5", "2.5", "3.0", 2))
            reserve.insert(Reserve(0, "print", "ASTRO2;2024-05-06;00002", "1.5", "2.5", "3.0", 1))
        }

        // Advancing 31 seconds lets one delivery period elapse.
        TestSupport.passTime(Duration.ofSeconds(31))
        TestSupport.eventually { TestSupport.onWorker { reserve.failedcount } == 0 }
        val sent = Report("print", "operator", "ASTRO1;2024-05-06;00001", "1.5", "2.5", "3.0")
        assertEquals(listOf(sent), server.reports)
        assertEquals(listOf(1, 1), TestSupport.onWorker { reserve.getAll() }.map { it.status })

        // The next pass has nothing left to send.
        TestSupport.passTime(Duration.ofSeconds(31))
        // This waits in real time so that any resend would reach the server before the check.
        Thread.sleep(3000)
        assertEquals(listOf(sent), server.reports)
    }

    @Test
    fun eachRequestGetsItsOwnReplyAndClosesItsSocket() {
        val replies = ArrayList<String>()
        val callback = object : ServerHost.IResponse {
            override fun onComplete(error: Boolean, res: String) { replies.add(res) }
        }
        val commands = listOf("{\"cmd\":\"startapp\",\"token\":\"none\"}", "{\"cmd\":\"other\"}")
        val host = ServerHost()
        // Each reqSync call delivers its reply to the callback before returning, so the replies
        // line up with the commands.
        TestSupport.onWorker { commands.forEach { host.reqSync(it, callback) } }
        // Each reply equals what the server answers for that command when asked directly.
        assertEquals(commands.map { server.answer(it) }, replies)
        // The socket of the last request is closed once its reply has arrived.
        assertTrue(host.socket!!.isClosed)

        // req returns at once; awaitServer waits for the reply to reach the callback.
        val async = ServerHost().apply { req(commands[1], callback) }
        TestSupport.awaitServer()
        assertEquals(server.answer(commands[1]), replies.last())
        assertTrue(async.socket!!.isClosed)
    }

    @Test
    fun theReserveTableGivesBackWhatWasStored() {
        val database = DataBase.getInstance(RuntimeEnvironment.getApplication())
        // A stored date of at least this time shows that rows are stamped with the current time.
        val before = System.currentTimeMillis()
        database.pushReserve("mount", "LAMP7;2024-05-06;12345678;hall", "55.75", "37.62", "5.0")
        var rows: List<*>? = null
        // The list comes back through the callback, and eventually keeps idling until it arrives.
        database.asyncRequest("getReserveList", object : DataBase.IResponse {
            override fun onComplete(res: Any?) { rows = res as List<*> }
        })
        TestSupport.eventually { TestSupport.idle(); rows != null }
        val row = rows!!.first() as ReserveData
        assertEquals(listOf("mount", "LAMP7;2024-05-06;12345678;hall", "55.75", "37.62", "5.0"),
            listOf(row.cmd, row.data, row.latitude, row.longitude, row.accuracy))
        assertTrue(row.date >= before)
    }

    @Test
    fun stoppingThePoolEndsItsCheckerThread() {
        // stopAll is called immediately after construction, and the checker thread must then end.
        val pool = ThreadRunPool().apply { stopAll() }
        // The join waits at most 3 s, so a thread that keeps running fails the assertion instead
        // of hanging the test.
        pool.systemChecker.join(3000)
        assertFalse(pool.systemChecker.isAlive)
    }
}
