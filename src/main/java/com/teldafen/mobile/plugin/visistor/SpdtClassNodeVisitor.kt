/*
 * Builds an ASM class tree and, once the class is fully read, uses needDelete to mark a class
 * annotated with SpdtActual whose annotation value does not name the current flavor. The flag only
 * holds that answer after visitEnd has run.
 */
package com.teldafen.mobile.plugin.visistor

import com.teldafen.mobile.plugin.Constants
import org.gradle.api.Project
import org.objectweb.asm.tree.ClassNode

class SpdtClassNodeVisitor(project: Project, val flavorName: String?) : ClassNode(Constants.ASM_API) {

    var needDelete = false
    override fun visitSource(source: String?, debug: String?) {
        super.visitSource(source, debug)
        // ASM calls visitSource before visitEnd, so every class starts unmarked.
        needDelete = false
    }

    override fun visit(version: Int, access: Int, name: String?, signature: String?, superName: String?, interfaces: Array<out String>?) {
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitEnd() {
        super.visitEnd()

        // With no flavor set, no class is marked.
        if (flavorName.isNullOrEmpty()) return

        // A class marked with SpdtActual is deleted unless its annotation value names the current flavor.
        invisibleAnnotations?.forEach {
            val desc = it.desc
            if (desc.contains("com/teldafen/mobile/spdt/annotation/SpdtActual;")) {
                needDelete = true
                // If the annotation has no values, needDelete stays true.
                val values = it.values ?: return@forEach
                // ASM stores values as alternating name and value entries, so this takes the first
                // value.
                val (_, flavors) = values
                if (flavors.toString().contains("Lcom/teldafen/mobile/spdt/annotation/${flavorName};")) {
                    needDelete = false
                }
            }
        }
        visibleAnnotations?.forEach {
            val desc = it.desc
            desc.endsWith("com/teldafen/mobile/spdt/annotation/SpdtActual;")
        }
    }

}
