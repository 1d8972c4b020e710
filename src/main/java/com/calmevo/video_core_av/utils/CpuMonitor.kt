package com.calmevo.video_core_av.utils

import android.content.Context
import java.io.File

/**
 * Reads the device's CPU load from /proc/stat and the cores' clock from cpufreq, in percent; 0
 * where the system does not expose them.
 */
internal class CpuMonitor(context: Context) {

    private var lastBusy = 0L
    private var lastTotal = 0L
    private var usageSum = 0L
    private var samples = 0

    /**
     * Busy share of the CPU time since the previous read; each read also counts towards
     * [cpuUsageAverage].
     */
    val cpuUsageCurrent: Int
        @Synchronized get() {
            val times = runCatching {
                File("/proc/stat").useLines { it.first() }.trim().split(Regex("\\s+")).drop(1).map(String::toLong)
            }.getOrNull() ?: return 0
            // user nice system idle iowait irq softirq ...: idle and iowait are the idle part
            val total = times.sum()
            val busy = total - times[3] - times.getOrElse(4) { 0L }
            val usage = if (total > lastTotal) (100 * (busy - lastBusy) / (total - lastTotal)).toInt() else 0
            lastBusy = busy
            lastTotal = total
            usageSum += usage
            samples++
            return usage
        }

    val cpuUsageAverage: Int
        @Synchronized get() = if (samples == 0) 0 else (usageSum / samples).toInt()

    /**
     * The cores' current clock against their highest, averaged over the cores.
     */
    val frequencyScaleAverage: Int
        get() {
            val scales = (File("/sys/devices/system/cpu").listFiles { file -> file.name.matches(Regex("cpu\\d+")) } ?: emptyArray())
                .mapNotNull { cpu ->
                    runCatching {
                        val current = File(cpu, "cpufreq/scaling_cur_freq").readText().trim().toLong()
                        val max = File(cpu, "cpufreq/cpuinfo_max_freq").readText().trim().toLong()
                        100 * current / max
                    }.getOrNull()
                }
            return if (scales.isEmpty()) 0 else scales.average().toInt()
        }
}
