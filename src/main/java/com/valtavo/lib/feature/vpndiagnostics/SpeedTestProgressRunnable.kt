/*
 * Applies one speed reading, posted as a Runnable, to the SpeedTestFragment's labels, speedometer
 * and log. Progress kinds only display the value. The download result also decides what happens
 * next: a reading of 0.01 Mbps or less counts as a failure, which advances serverIndex and then
 * either tries the next server or stops the test.
 */
package com.valtavo.lib.feature.vpndiagnostics

// kind 0: download progress, 1: upload progress, any other: download result
class SpeedTestProgressRunnable(
    val fragment: SpeedTestFragment,
    val speed: Double,
    val kind: Int
) : Runnable {
    /**
     * Putting speed first selects kind 2, the download-result branch.
     */
    constructor(speed: Double, fragment: SpeedTestFragment) : this(fragment, speed, 2)

    override fun run() {
        when (kind) {
            0 -> {
                fragment.tvDownloadSpeed.text = fragment.formatSpeed(speed)
                fragment.speedometerView.setSpeed(speed)
                fragment.appendLog("Download progress: ${fragment.formatSpeed(speed)} Mbps")
            }
            1 -> {
                fragment.tvUploadSpeed.text = fragment.formatSpeed(speed)
                fragment.speedometerView.setSpeed(speed)
                fragment.appendLog("Upload progress: ${fragment.formatSpeed(speed)} Mbps")
            }
            else -> {
                if (speed <= 0.01) {
                    fragment.appendLog("Download failed: speed too low (${speed} Mbps)")
                    // Example: with three servers and serverIndex 2, the increment gives 3, which
                    // is not below 3, so the test stops instead of retrying.
                    fragment.serverIndex++
                    if (fragment.serverIndex < fragment.servers.size) {
                        fragment.appendLog("Trying next server...")
                        fragment.tryNextServer()
                    } else {
                        fragment.appendLog("All servers failed.")
                        fragment.stopTest()
                    }
                } else {
                    fragment.tvDownloadSpeed.text = fragment.formatSpeed(speed)
                    fragment.speedometerView.setSpeed(speed)
                    fragment.appendLog("Download finished: ${fragment.formatSpeed(speed)} Mbps")
                }
            }
        }
    }
}
