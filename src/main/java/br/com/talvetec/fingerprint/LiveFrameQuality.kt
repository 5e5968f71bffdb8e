/*
 * Per-frame output of LiveFrameAnalyzer: quality metrics plus the consecutive calm-frame count.
 */
package br.com.talvetec.fingerprint

data class LiveFrameQuality(
    val quality: ImageQuality,
    val stable: Boolean,
    val stableFrames: Int,
)
