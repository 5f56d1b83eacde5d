/*
 * Talks to the server for login, token checks and scan commands, and keeps the resulting
 * credentials in Settings. Each call builds a JSON request string with quoted values, sends it
 * through ServerHost, and reports through IAuth. Failures are reported as code -2 when the
 * transport fails, as the server's code and message on a failed auth, and as -1 for other failures
 * or unparseable replies. checkToken and sendCommand send whatever settings.token holds, which
 * auth sets and exitAccount clears.
 */
package prinetec.qrscannerbg.system

import prinetec.qrscannerbg.ServerHost
import prinetec.qrscannerbg.data.reserve.ReserveDao
import prinetec.qrscannerbg.system.delivery.GuaranteedDelivery
import prinetec.qrscannerbg.view.Settings
import prinetec.qrscannerbg.view.base.BaseViewModel

import org.json.JSONObject

class Session(val settings:Settings, val dbReserve: ReserveDao) : BaseViewModel() {

        /**
         * Raw mask from the last successful auth, also copied into appPermissions.
         */
        var permissions = 0
        val appPermissions = AppPermissions()
        val guaranteedDelivery = GuaranteedDelivery(this)
        var authToken:String = ""

        /**
         * Logs in again with the credentials saved by the last successful auth.
         */
        fun auth(cb: IAuth){
            auth(settings.login, settings.password, cb)
        }

        fun auth(login: String, password: String, cb: IAuth){
            // JSONObject.quote escapes and wraps each value, so quotes or backslashes in login or
            // password stay inside their JSON strings.
            ServerHost().req("{\"cmd\":\"auth\",\"body\":{\"login\":${JSONObject.quote(login)},\"password\":${JSONObject.quote(password)}}}" , object :
                ServerHost
                .IResponse {
                override fun onComplete(error: Boolean, res: String) {
                    if(error){cb.onError(-2, "Сервер недоступен");return}
                    try {
                        val response = JSONObject(res)
                        val code = response.getInt("code")
                        // On code 0 the body must hold token and permissions; if either is
                        // missing, the getter throws and the catch reports -1.
                        if(code == 0){
                            val body = response.getJSONObject("body")
                            authToken = body.getString("token")
                            permissions =  body.getInt("permissions")
                            // Reached only after both fields have parsed, so a reply missing them
                            // leaves the stored login, password and token unchanged.
                            settings.login = login
                            settings.password = password
                            settings.token = authToken
                            appPermissions.permission = permissions
                            cb.onSuccess()
                        }else{
                            val error = response.getJSONObject("body").getString("msg")
                            cb.onError(code, error);
                        }

                    }catch (e : Exception){
                        e.printStackTrace(); cb.onError(-1, "Ошибка...");
                    }
                }
            })
        }

        fun checkToken(cb: IAuth){
            val mToken = settings.token
            // Sends the stored token with a fixed body; any code other than 0, or a reply without
            // a code key, is reported as -1.
            ServerHost().req("{\"cmd\":\"startapp\",\"token\":${JSONObject.quote(mToken)},\"body\":{\"g\":\"g\"}}" , object :
                ServerHost
                .IResponse {
                override fun onComplete(error: Boolean, res: String) {
                    if(error){cb.onError(-2, "Сервер недоступен");return}
                    try {
                        println(res)
                        val response = JSONObject(res)
                        if(!response.has("code")) {cb.onError(-1, "Ошибка...") ;return}
                        val code = response.getInt("code")
                        if(code == 0){
                            cb.onSuccess()
                        }else{
                            cb.onError(-1, "Ошибка...");
                        }

                    }catch (e : Exception){
                        e.printStackTrace(); cb.onError(-1, "Ошибка...");
                    }
                }
            })
        }

        fun sendCommand(cmd: String, lampString: String, latitude: String, longitude: String, accuracy: String, cb: IAuth) {
            val mToken = settings.token
            // The scanned text goes under QRstring, and the location values are sent as JSON
            // strings rather than numbers.
            ServerHost().req("{\"cmd\":" + JSONObject.quote(cmd) + ",\"token\":" + JSONObject.quote(mToken) + ",\"body\":{\"QRstring\":" + JSONObject.quote(lampString) + ",\"latitude\":" + JSONObject.quote(latitude) + ",\"longitude\":" + JSONObject.quote(longitude) + ",\"accuracy\":" + JSONObject.quote(accuracy) + "}}" , object :
                ServerHost
                .IResponse {
                override fun onComplete(error: Boolean, res: String) {
                    if (error) {
                        cb.onError(-2, "Сервер недоступен");
                        return
                    }
                    try {
                        println(res)
                        val response = JSONObject(res)
                        if (!response.has("code")) {
                            cb.onError(-1, "Ошибка...");
                            return
                        }
                        val code = response.getInt("code")
                        if (code == 0) {
                            cb.onSuccess()
                        } else {
                            // Unlike auth, the server's code and message are dropped here, and
                            // every nonzero code becomes -1.
                            cb.onError(-1, "Ошибка...");
                        }

                    } catch (e: Exception) {
                        e.printStackTrace(); cb.onError(-1, "Ошибка...");
                    }
                }
            })
        }

        /**
         * Tests only that a token is stored, without contacting the server.
         */
        fun isAuthToken():Boolean = settings.token.isNotEmpty()
        fun isProduction(): Boolean = settings.isProduction
        /**
         * Clears the stored credentials and token, but leaves authToken, permissions and
         * appPermissions in memory as they were.
         */
        fun exitAccount(){
            settings.isProduction = false
            settings.token = ""
            settings.login = ""
            settings.password = ""
        }


        interface IAuth{
            fun onError(code: Int, msg: String)
            fun onSuccess()
        }

}
