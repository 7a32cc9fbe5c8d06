/*
 * Immutable holder for one timed reading of rpm, torque and power.
 */
package de.welvovex

data class PowerSample(val elapsedMs: Long, val rpm: Float, val torqueNm: Float, val powerPs: Float)
