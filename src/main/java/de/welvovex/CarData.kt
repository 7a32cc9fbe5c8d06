/*
 * Holds one mutable snapshot of vehicle readings from several sources, stored as display-ready
 * strings that start as a dash until a value arrives, together with status texts, flags and
 * collections for power samples, power peaks, doors and named extra values.
 */
package de.welvovex

/**
 * Being a data class, copy() duplicates only references, so a copy shares the same lists and maps
 * as the original. powerPeaks iterates in ascending key order because it defaults to a sorted map,
 * and deepValues keeps insertion order.
 */
data class CarData(
    var speed: String = "—",
    var rpm: String = "—",
    var gear: String = "—",

    var fytSpeed: String = "—",
    var fytRpm: String = "—",
    var fytStatus: String = "FYT-CAN wird gesucht",

    var coolant: String = "—",
    var oil: String = "—",
    var fuel: String = "—",
    var range: String = "—",
    var odo: String = "—",
    var battery: String = "—",
    var outsideTemp: String = "—",

    var deepFuel: String = "—",
    var deepOdo: String = "—",
    var deepBattery: String = "—",
    var deepOutsideTemp: String = "—",

    var handbrake: String = "—",
    var seatbelt: String = "—",
    var pdc: String = "—",
    var radioVolume: String = "—",

    var useObd2: Boolean = false,
    var obdStatus: String = "OBD2 nicht verbunden",
    var obdSpeed: String = "—",
    var obdRpm: String = "—",
    var obdCoolant: String = "—",
    var obdOil: String = "—",
    var obdFuel: String = "—",
    var obdVoltage: String = "—",
    var obdBoost: String = "—",
    var obdTorque: String = "—",
    var obdPower: String = "—",
    var obdChargeAir: String = "—",
    var torque: String = "—",
    val powerSamples: MutableList<PowerSample> = mutableListOf(),
    val powerPeaks: MutableMap<Int, PowerPeak> = sortedMapOf(),

    val doors: MutableMap<Int, String> = mutableMapOf(),

    val deepValues: LinkedHashMap<String, String> = linkedMapOf(),

    var source: String = "Warte auf DeepOBD",
    var updated: Long = 0L,
    var page: String = "—",
    var demo: Boolean = false
)
