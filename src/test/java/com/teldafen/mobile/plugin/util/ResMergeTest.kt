/*
 * Checks ResMerge.mergeResources(union, flavor, common) on a temporary tree. A stale file in union
 * is removed, files found in one tree only are copied, a same-named plain-text file comes from the
 * flavor whole, and values/strings.xml is merged entry by entry.
 */
package com.teldafen.mobile.plugin.util

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ResMergeTest {

    @TempDir
    lateinit var temp: File

    private fun write(path: String, text: String) =
        File(temp, path).apply { parentFile.mkdirs() }.writeText(text)

    /**
     * The merged file must match this layout character for character, with a four-space indent and
     * one node per line.
     */
    private fun resources(vararg nodes: String) =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n${nodes.joinToString("") { "    $it\n" }}</resources>"

    @Test
    fun mergesTheFlavorOverTheCommonResources() {
        // Common-only and not a string, yet kept in its place.
        val plurals = "<plurals name=\"apps\"><item quantity=\"one\">%d app</item></plurals>"
        write("common/values/strings.xml", resources("<string name=\"app\">App</string>", plurals, "<string name=\"store\">Store</string>"))
        write("common/values/styles.xml", "common styles")
        write("common/values/colors.xml", "common colors")
        write("common/drawable/icon.png", "png")
        write("flavor/values/strings.xml", resources("<string name=\"store\">a&lt;b &amp; \"c\"</string>", "<string name=\"push\">Push</string>",
            "<string-array name=\"tabs\"><item>Home</item></string-array>"))
        write("flavor/values/styles.xml", "flavor styles")
        write("flavor/values-zh/strings.xml", "flavor zh strings")
        val union = File(temp, "union")
        write("union/stale.xml", "stale")

        ResMerge().mergeResources(union, File(temp, "flavor"), File(temp, "common"))

        // Common entries keep their order with store replaced in place, and flavor-only push and
        // tabs follow in flavor order. The flavor's bare quotes come out as &quot; while its
        // existing entities are kept.
        assertEquals(resources("<string name=\"app\">App</string>", "<string name=\"store\">a&lt;b &amp; &quot;c&quot;</string>",
            plurals, "<string name=\"push\">Push</string>", "<string-array name=\"tabs\"><item>Home</item></string-array>"), File(union, "values/strings.xml").readText())
        assertEquals("flavor styles", File(union, "values/styles.xml").readText())
        assertEquals("common colors", File(union, "values/colors.xml").readText())
        assertEquals("flavor zh strings", File(union, "values-zh/strings.xml").readText())
        assertArrayEquals("png".toByteArray(), File(union, "drawable/icon.png").readBytes())
        assertEquals(false, File(union, "stale.xml").exists())
    }
}
