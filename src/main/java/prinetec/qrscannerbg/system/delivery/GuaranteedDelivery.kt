/*
 * Resends stored scan records that have status 2 to the server on a background timer. Creating the
 * class subscribes its runner to the shared threadRunPool checker, which calls it about once a
 * second. The runner starts onTimeChecked only after period has passed since lastTimeCheck. Each
 * record is sent with the session token, and a reply with code 0 sets its status to 1.
 */
package prinetec.qrscannerbg.system.delivery

import android.os.Handler
import android.util.Log

import prinetec.qrscannerbg.ServerHost
import prinetec.qrscannerbg.system.Network
import prinetec.qrscannerbg.system.Session
import prinetec.qrscannerbg.utils.threadRunPool

import org.json.JSONObject

class GuaranteedDelivery(val session: Session) {
    companion object {
        const val TAG = "GuaranteedDelivery" //Сервис для многократной регулярной отправки пакетов с сообщение о чеке на QR.
    }

    private var lastTimeCheck:Long = System.currentTimeMillis() //Время последней проверки.
    /**
     * This is in milliseconds and is compared with elapsed wall-clock time, so a pass starts at
     * most about once every 30 000 ms.
     */
    private val period:Double = 30 * 1000.0 //1 раз в 30 секунд.
    private var isNowRunnable:Boolean = false //идет ли рассылка.

    val ui = Handler()

    /**
     * This runs on the checker thread every round. Example: with lastTimeCheck at 1 000 and the
     * clock at 31 001, the sum 31 000 is less than 31 001, so a pass starts.
     */
    private val runner = Runnable {
        //Проверим, началось ли регулярное уведомление о заявках?
        if (lastTimeCheck + period < System.currentTimeMillis() && !isNowRunnable) {
            lastTimeCheck = System.currentTimeMillis()
            Log.d(TAG,"Проверка запущена....")
            onTimeChecked()
        }
    }

    init {
        threadRunPool.pushChecker(runner)
    }

    private fun onTimeChecked() {
        isNowRunnable = true
        val fCount = session.dbReserve.failedcount
        if (fCount>0){
            Log.d(TAG,"Найдено:$fCount!")
            // Without a connection the records keep status 2 and are tried again on a later pass.
            if (Network.checkServerConnection()){
                Log.d(TAG,"Успешное соединение с сервером!")
                // Only the failed records counted above are resent.
                val list = session.dbReserve.getAll().filter { it.status == 2 }
                // Each record gets its own request, and a failed reply is only logged, so the loop
                // goes on to the next record.
                for (i in 0..(list.size-1)){
                    val itm = list[i]
                    Log.d(TAG,"Отправка:${itm.id} ${itm.data}")
                    val body = JSONObject()
                    body.put("QRstring", itm.data)
                    body.put("latitude", itm.latitude)
                    body.put("longitude", itm.longitude)
                    body.put("accuracy", itm.accuracy)
                    val req = JSONObject()
                    req.put("cmd", itm.cmd)
                    req.put("token", session.settings.token)
                    req.put("body", body)
                    ServerHost().reqSync(req.toString(),object: ServerHost.IResponse{
                        override fun onComplete(error: Boolean, res: String) {
                            if (error){
                                Log.e(TAG,"Ошибка отправки:Server not found")
                            } else {
                                try {
                                    val jres = JSONObject(res)
                                    // This is read before the code check, so a reply without
                                    // body.result throws into the catch and the record keeps
                                    // status 2, even when code is 0.
                                    val mess = jres.getJSONObject("body").getString("result")
                                    if  (jres.getInt("code") == 0)   {
                                        println("server send result:$mess")
                                        Log.d(TAG,"Успешная отправка:$mess")
                                        // Status 1 drops the record from the status-2 filter, so
                                        // it is not resent.
                                        session.dbReserve.updateStatus(itm.id,1)
                                    } else {
                                        Log.e(TAG,"Ошибка отправки:${mess}")
                                    }
                                } catch (e:Exception) {
                                    Log.e(TAG,"Ошибка отправки---")
                                    e.printStackTrace()
                                }

                            }
                        }
                    })
                }
            } else {
                Log.e(TAG,"Нет соединения с сервером")
            }
        } else {
            Log.d(TAG,"Резервных копий не найдено!")
        }
        isNowRunnable = false
        // The timestamp is set again here, so the next wait counts from when this pass ended.
        lastTimeCheck = System.currentTimeMillis()
    }
}
