/*
 * Holds a permission bit mask and answers per flag whether that bit is clear: each isX method ANDs
 * permission with one flag value and returns true when the result is zero.
 */
package prinetec.qrscannerbg.system

class AppPermissions {
    private val QRUSER_CREATE    = 1
    private val QRUSER_PACK      = 2
    private val QRUSER_INSTALL   = 4
    private val QRUSER_REMOVE     = 8
    private val QRUSER_BROKEN     = 16
    private val QRUSER_REPAIR     = 32

    /**
     * Starts at the pack flag (2) until Session copies the mask from a successful auth.
     */
    var permission = QRUSER_PACK

    fun isCreate():Boolean{
        return (permission and QRUSER_CREATE) == 0
    }
    fun isInstall():Boolean{
        return (permission and QRUSER_INSTALL) == 0
    }
    fun isRemove():Boolean{
        return (permission and QRUSER_REMOVE) == 0
    }
    fun isBroken():Boolean{
        return (permission and QRUSER_BROKEN) == 0
    }
    fun isRepair():Boolean{
        return (permission and QRUSER_REPAIR) == 0
    }

}
