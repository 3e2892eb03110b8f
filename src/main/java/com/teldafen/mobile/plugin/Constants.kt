/*
 * Holds a mutable ASM API level, set to ASM6 by default.
 */
package com.teldafen.mobile.plugin

import org.objectweb.asm.Opcodes

object Constants {
    @JvmField
    var ASM_API = Opcodes.ASM6
}
