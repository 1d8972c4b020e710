/*
 * Turns one WebRTC stats array into five text blocks, one for each InternalStatsTypes category.
 * Each report is routed by its type and id to the sender, receiver, bandwidth or connection block,
 * which gets the report id followed by one name=value line per value. A few values are also picked
 * out during the loop and, together with CPU readings, written to the encoder block afterwards.
 * The builders are fields reused across calls, so log clears them first and returns String copies.
 */
package com.calmevo.video_core_av.utils.logging.internal

import android.content.Context
import com.calmevo.video_core_av.utils.CpuMonitor
import com.calmevo.video_core_av.utils.logging.InternalStatsTypes
import java.util.HashMap
import org.webrtc.StatsReport

internal class InternalStatsLoggerParser(context: Context) {

    /**
     * These buffers are reused and overwritten by every log call; callers should read the returned
     * map instead.
     */
    var encoderStats = StringBuilder(1028)

    var senderStats = StringBuilder(1028)

    var receiverStats = StringBuilder(1028)

    var connectionStats = StringBuilder(1028)

    var bandWidthStats = StringBuilder(1028)

    /**
     * Set at construction; if it were null, the CPU line would simply be left out.
     */
    private var cpuMonitor: CpuMonitor? = CpuMonitor(context)

    // Return a map of the report.
    private fun getReportMap(report: StatsReport): Map<String, String> {
        val reportMap = HashMap<String, String>()
        for (value in report.values) {
            val name = value.name
            reportMap[name] = value.value
        }
        return reportMap
    }

    // Formats the WebRTC stats reports by category.
    fun log(stats: Array<StatsReport>): HashMap<InternalStatsTypes, String> {
        encoderStats.clear()
        senderStats.clear()
        receiverStats.clear()
        connectionStats.clear()
        bandWidthStats.clear()

        // Stay null unless a matching report supplies them, and a null value means its encoder
        // line is skipped.
        var fps: String? = null
        var targetBr: String? = null
        var actualBr: String? = null

        for (report in stats) {

            // The id must contain both ssrc and send; this branch is checked first, so an id
            // containing both send and recv goes to the sender block.
            if (report.type == "ssrc" && report.id.contains("ssrc") && report.id.contains("send")) {
                // The sent frame rate is taken from the track whose id starts with "ARDAMSv".
                val reportMap = getReportMap(report)
                val trackId = reportMap["googTrackId"]
                if (trackId != null && trackId.startsWith("ARDAMSv")) {
                    // If several sending reports match, the last one in the array sets fps.
                    fps = reportMap["googFrameRateSent"]
                }

                // send
                senderStats.append(report.id).append("\n")
                for (value in report.values) {
                    // Only the name is shortened; for example googFrameRateSent=30 is written as
                    // FrameRateSent=30.
                    val name = value.name.replace("goog", "")
                    senderStats.append(name).append("=").append(value.value).append("\n")
                }
                continue
            }

            if (report.type == "ssrc" && report.id.contains("ssrc") && report.id.contains("recv")) {
                // recv
                receiverStats.append(report.id).append("\n")
                for (value in report.values) {
                    val name = value.name.replace("goog", "")
                    receiverStats.append(name).append("=").append(value.value).append("\n")
                }
                continue
            }

            // Matched by exact id, not by type; the two bitrates are later written to the encoder
            // block.
            if (report.id == "bweforvideo") {
                val reportMap = getReportMap(report)
                targetBr = reportMap["googTargetEncBitrate"]
                actualBr = reportMap["googActualEncBitrate"]

                // bwe
                bandWidthStats.append(report.id).append("\n")

                for (value in report.values) {
                    // For example googAvailableSendBandwidth becomes AvailableSendBandwidth and
                    // then SendBandwidth.
                    val name = value.name.replace("goog", "").replace("Available", "")
                    bandWidthStats.append(name).append("=").append(value.value).append("\n")
                }
                continue
            }

            if (report.type == "googCandidatePair") {
                val reportMap = getReportMap(report)
                val activeConnection = reportMap["googActiveConnection"]

                // conn
                if (activeConnection == "true") {
                    connectionStats.append(report.id).append("\n")

                    for (value in report.values) {
                        val name = value.name.replace("goog", "")
                        connectionStats.append(name).append("=").append(value.value).append("\n")
                    }
                }
            }
        }

        if (fps != null) {
            encoderStats.append("Fps:  ").append(fps).append("\n")
        }

        if (targetBr != null) {
            encoderStats.append("Target BR: ").append(targetBr).append("\n")
        }

        if (actualBr != null) {
            encoderStats.append("Actual BR: ").append(actualBr).append("\n")
        }

        // Appended last, with no trailing newline.
        cpuMonitor?.also {
            encoderStats.append("CPU%: ")
                .append(it.cpuUsageCurrent)
                .append("/")
                .append(it.cpuUsageAverage)
                .append(". Freq: ")
                .append(it.frequencyScaleAverage)
        }

        // toString makes copies, so the returned strings stay unchanged when the next call clears
        // the builders.
        return hashMapOf(
            InternalStatsTypes.ENCODER to encoderStats.toString(),
            InternalStatsTypes.SENDER to senderStats.toString(),
            InternalStatsTypes.RECEIVER to receiverStats.toString(),
            InternalStatsTypes.CONNECTION to connectionStats.toString(),
            InternalStatsTypes.BANDWIDTH to bandWidthStats.toString()
        )
    }

}
