/*
 * ShakeDetector calls onShake with its running count of grouped shakes.
 */
package am.appwise.reportingtool.listeners

/**
 * Receives each detected shake, with the number of shakes that came close together.
 */
interface OnShakeListener {

    fun onShake(count: Int)

}
