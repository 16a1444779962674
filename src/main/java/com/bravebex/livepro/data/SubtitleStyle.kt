package com.bravebex.livepro.data

/**
 * Subtitle display preferences.
 *
 * @param sizeSp font size in scaled pixels
 * @param positionFraction vertical position as a fraction
 * @param edgeType edge style id
 * @param textColor text color
 * @param edgeColor outline/shadow color
 * @param backgroundColor subtitle background color
 */
data class SubtitleStyle(
    val sizeSp: Float = 20f,
    val positionFraction: Float = 0.08f,
    val edgeType: Int = 1,
    val textColor: Int = 0xFFFFFFFF.toInt(),
    val edgeColor: Int = 0xFF000000.toInt(),
    val backgroundColor: Int = 0x00000000
)
