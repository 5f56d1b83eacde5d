package prinetec.qrscannerbg.model.remote

class CmdCompiler {
    fun auth(login: String, password: String): String {
        // Escaping runs before toJson, so quotes inside login or password cannot end the JSON
        // string early.
        return this.toJson( "{cmd:'auth',body:{login:'${escape(login)}',password:'${escape(password)}'}}" )
    }

    // Escapes a value so that it stays a single JSON string after toJson turns ' into "
    private fun escape(value: String): String {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
    }

    private fun toJson(json: String): String{
        // Turns every single quote into a double quote, including escaped ones.
        return json.replace("'", "\"")
    }

}
