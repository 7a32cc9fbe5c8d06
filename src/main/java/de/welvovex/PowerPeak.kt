/*
 * Holds one rpm bucket with mutable maximum torque and power values.
 */
package de.welvovex

data class PowerPeak(val rpmBucket: Int, var maxTorqueNm: Float, var maxPowerPs: Float)
