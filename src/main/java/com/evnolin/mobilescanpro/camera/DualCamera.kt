/*
 * Groups one logical camera id with two physical camera ids.
 */
package com.evnolin.mobilescanpro.camera

data class DualCamera(
    val logicalId: String,
    val physicalId1: String,
    val physicalId2: String,
)
