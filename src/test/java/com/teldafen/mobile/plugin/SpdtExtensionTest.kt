/*
 * Checks that a UNIONTYPE system property overrides the build-script currentFlavor only while it
 * is set, and that empty names in the comma-separated flavorList are dropped.
 */
package com.teldafen.mobile.plugin

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SpdtExtensionTest {

    @Test
    fun theSystemPropertyBeatsTheBuildScriptAndBlankFlavorsAreDropped() {
        val extension = SpdtExtension().apply { currentFlavor = "Huawei"; flavorList = "a,,b" }
        System.setProperty("UNIONTYPE", "Xiaomi")
        try {
            assertEquals("Xiaomi", extension.currentFlavor)
        } finally {
            // Cleared in finally so the property never leaks into later tests.
            System.clearProperty("UNIONTYPE")
        }
        assertEquals("Huawei", extension.currentFlavor)
        assertEquals(listOf("a", "b"), extension.flavorNameList)
    }
}
