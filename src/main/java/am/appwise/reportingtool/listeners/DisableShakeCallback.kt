/*
 * Lets the report dialog ask its owner to stop opening on shakes.
 */
package am.appwise.reportingtool.listeners

/**
 * Called when the user asks that the report dialog no longer opens on shake.
 */
interface DisableShakeCallback {

    fun disableShake()

}
