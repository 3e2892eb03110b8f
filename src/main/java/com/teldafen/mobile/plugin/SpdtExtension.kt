/*
 * Holds the flavor settings, and its getters resolve them again on every read, so a value set in
 * the build script is used only when neither a system property nor an environment variable
 * supplies one.
 */
package com.teldafen.mobile.plugin

open class SpdtExtension {
    var createFlavor: Boolean = false

    // A system property takes precedence over the environment, which takes precedence over the configured value
    var currentFlavor = ""
        get() {
            // An empty property counts as unset, but a blank one such as a single space is
            // returned as is, unlike the environment check below.
            val systemUnionType = System.getProperty("UNIONTYPE", "")
            if (systemUnionType != "") {
                return systemUnionType
            }
            val envUnionType = System.getenv("UNIONTYPE")
            if (!envUnionType.isNullOrBlank()) {
                return envUnionType
            }
            return field
        }
    var flavorList: String = ""
        get() {
            val systemUnionFlavor = System.getProperty("UNIONFLAVORS", "")
            if (systemUnionFlavor != "") {
                return systemUnionFlavor
            }
            val envUnionFlavor = System.getenv("UNIONFLAVORS")
            if (!envUnionFlavor.isNullOrBlank()) {
                return envUnionFlavor
            }
            return field
        }

    /**
     * Splits on commas and drops blank entries without trimming, so "a,,b, " gives [a, b] and "a,
     * b" gives [a, " b"]; each read builds a fresh list.
     */
    val flavorNameList: MutableList<String>
        get() = flavorList.split(",").filter { it.isNotBlank() }.toMutableList()
}
