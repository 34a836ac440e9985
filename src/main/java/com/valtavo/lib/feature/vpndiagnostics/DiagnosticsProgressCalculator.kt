/*
 * Turns a diagnostic phase and the progress within it into an overall percentage, with each phase
 * owning a fixed weight. In ALL_THREE_PROTOCOLS mode the result falls inside one of three bands
 * chosen by the protocol slot. calculateSlotProgress maps an absolute percentage back to 0–100
 * within a slot's band.
 */
package com.valtavo.lib.feature.vpndiagnostics

internal object DiagnosticsProgressCalculator {

    // Share of the overall progress for each phase, in percent (sums to 100)
    val PHASE_WEIGHTS = floatArrayOf(
        12f,
        18f,
        10f,
        10f,
        5f,
        15f,
        20f,
        10f
    )

    /**
     * Cumulative start of each phase: 0, 12, 30, 40, 50, 55, 70, 90.
     */
    val PHASE_OFFSETS: FloatArray =
        FloatArray(PHASE_WEIGHTS.size).also { offsets ->
            var current = 0f
            for (index in PHASE_WEIGHTS.indices) {
                offsets[index] = current
                current += PHASE_WEIGHTS[index]
            }
        }

    fun calculateProgress(
        mode: DiagnosticsProgressMode,
        protocolSlot: Int,
        phase: DiagnosticsProgressPhase,
        fraction: Float
    ): Int {
        val phaseIndex = phase.ordinal.coerceIn(0, PHASE_WEIGHTS.lastIndex)
        val clampedFraction = fraction.coerceIn(0f, 1f)
        val totalWeight = 100f
        // Example: phase index 1 at fraction 0.5 gives (12 + 18 × 0.5) / 100 = 0.21, which is 21
        // in single mode.
        val baseProgress = (PHASE_OFFSETS[phaseIndex] + PHASE_WEIGHTS[phaseIndex] * clampedFraction) / totalWeight

        if (mode == DiagnosticsProgressMode.ALL_THREE_PROTOCOLS) {
            val safeSlot = protocolSlot.coerceIn(0, 2)
            val start = when (safeSlot) {
                0 -> 0
                1 -> 34
                else -> 67
            }
            val end = when (safeSlot) {
                0 -> 33
                1 -> 66
                else -> 100
            }
            // Bands are 0–33, 34–66 and 67–100; slot 1 at 0.21 gives 34 + 33 × 0.21 = 40.93,
            // truncated to 40.
            val range = (end - start + 1).coerceAtLeast(1)
            return (start + range * baseProgress).toInt().coerceIn(0, 100)
        }

        return (baseProgress * 100f).toInt().coerceIn(0, 100)
    }

    fun calculateSlotProgress(
        mode: DiagnosticsProgressMode,
        protocolSlot: Int,
        absoluteProgress: Int
    ): Int {
        val clamped = absoluteProgress.coerceIn(0, 100)
        if (mode == DiagnosticsProgressMode.SINGLE_PROTOCOL) return clamped

        val safeSlot = protocolSlot.coerceIn(0, 2)
        val start = when (safeSlot) {
            0 -> 0
            1 -> 34
            else -> 67
        }
        val end = when (safeSlot) {
            0 -> 34
            1 -> 67
            else -> 100
        }
        // These bands share endpoints 34 and 67. Absolute 40 in slot 1 gives (6 / 33) × 100 ≈ 18,
        // and values strictly inside a band stay within 1–99.
        val range = (end - start).coerceAtLeast(1)
        return when {
            clamped <= start -> 0
            clamped >= end -> 100
            else -> (((clamped - start).toFloat() / range) * 100f).toInt().coerceIn(1, 99)
        }
    }
}
