/*
 * Holds a process-wide pool with a four-thread executor and a low-priority checker thread that
 * runs every subscribed Runnable in turn, about once a second. pushChecker adds subscribers and
 * closeChecker removes them. stopAll shuts the executor down and clears enable, so the checker
 * loop ends.
 */
package prinetec.qrscannerbg.utils

import java.util.Vector
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

var threadRunPool:ThreadRunPool = ThreadRunPool()

class ThreadRunPool {
    var threadPool:ExecutorService = Executors.newFixedThreadPool(4)
    // Each Vector method locks the Vector itself, and the checker holds that same lock for a whole
    // round. Adding or removing a subscriber therefore waits until the round ends.
    private var subscribers = Vector<Runnable>()
    // Set before the checker starts, since its loop reads the flag at once.
    @Volatile var enable = true
    var systemChecker:Thread = SystemChecker()

    fun exec(rn:Runnable){
    }

    fun stopAll(){
        threadPool.shutdown()
        closeTimer()
    }

    fun pushChecker(runnable: () -> Unit){
        subscribers.add(Runnable{
            runnable()
        })
    }
    fun pushChecker(runnable: Runnable){
        subscribers.add(runnable)
    }

    fun closeChecker(runnable: Runnable){
        for (sub in subscribers){
            if (sub == runnable){
                subscribers.remove(runnable)
                break
            }
        }
    }

    // Clearing the flag ends the loop after the current round.
    fun closeTimer(){
        enable = false
    }

    inner class SystemChecker:Thread(){
        override fun run() {
            while (enable && !interrupted()){
                synchronized(subscribers) {
                    for (i in 0 until subscribers.size) {
                        subscribers[i].run()
                    }
                }
                TimeUnit.SECONDS.sleep(1L)
            }
        }
        init {
            this.priority = Thread.MIN_PRIORITY
            this.start()
        }
    }
}
