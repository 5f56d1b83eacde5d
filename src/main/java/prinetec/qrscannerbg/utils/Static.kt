/*
 * Returns the AppDataBase from getInstance for the given context.
 */
package prinetec.qrscannerbg.utils

import android.content.Context

import prinetec.qrscannerbg.data.AppDataBase

fun inDataBase(context: Context): AppDataBase {
    return AppDataBase.getInstance(context)
}
