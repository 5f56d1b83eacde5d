/*
 * Gson request whose route is written as cmd, defaulting to auth.
 */
package prinetec.qrscannerbg.model.remote

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class RequestAuth (@SerializedName("cmd") val route: String = "auth")
