/*
 * Checks whether the server is reachable by running the system ping binary once against the fixed
 * host and treating exit status 0 as reachable. An interrupted wait or a failed process start
 * returns false. waitFor blocks the calling thread until ping exits.
 */
package prinetec.qrscannerbg.system

import java.io.IOException

 class Network{
     companion object {
         const val SERVER = "app-server.example"
         const val PORT = 9895

         fun checkServerConnection():Boolean{
             val runtime = Runtime.getRuntime()
             try
             {
                 val mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 $SERVER")
                 val mExitValue = mIpAddrProcess.waitFor()
                 System.out.println(" mExitValue $mExitValue")
                 return mExitValue == 0
             }
             catch (e: InterruptedException) {
                 e.printStackTrace();
                 System.out.println(" Exception:$e")
             }
             catch (e: IOException)
             {  e.printStackTrace()
                 System.out.println(" Exception:$e")
             }
             return false
         }


     }

}
