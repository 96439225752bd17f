/*
 * Callback that receives one Location once it has been obtained.
 */
package am.appwise.reportingtool.utils

import android.location.Location

interface OnLocationGetListener {

    fun onLocationGet(fusedLocation: Location)

}
