/*
 * An incremental Android transform over the module's own classes rewrites each class file for the
 * current flavor and copies every other entry unchanged. The handler from provideFunction is
 * called per entry with an input and output stream plus the entry's name and output file. Class
 * entries pass through SpdtClassNodeVisitor and a ClassWriter, and the visitor can also flag the
 * written output file for deletion.
 */
package com.teldafen.mobile.plugin

import com.android.build.api.transform.QualifiedContent
import com.android.build.gradle.internal.pipeline.TransformManager
import com.teldafen.coverage_plugin.bean.TransFormStreamInfo
import com.teldafen.mobile.plugin.base.BaseTransform
import com.teldafen.mobile.plugin.bean.TransFormStreamExtendInfo
import com.teldafen.mobile.plugin.visistor.SpdtClassNodeVisitor
import org.gradle.api.Project
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import java.util.EnumSet
import java.util.function.BiConsumer

class SpdtFilterTransformer(
    val project: Project,
    val extension: SpdtExtension
) : BaseTransform(project) {

    override fun getName(): String = SpdtFilterTransformer::class.java.simpleName

    override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> = TransformManager.CONTENT_CLASS

    /**
     * With PROJECT scope alone, subprojects and external libraries do not pass through this
     * transform.
     */
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> {
        val types = arrayListOf<QualifiedContent.Scope>()
        types.add(QualifiedContent.Scope.PROJECT)
        return EnumSet.copyOf(types)
    }

    // The flavor decides the output, so a change of flavor runs the transform again.
    override fun getParameterInputs(): MutableMap<String, Any> = mutableMapOf("currentFlavor" to extension.currentFlavor)

    override fun isEnabled(): Boolean = true
    override fun isIncremental(): Boolean = true

    // Only class files are transformed, generated R classes are skipped
    private fun checkClass(name: String): Boolean {
        // Matches on the simple name, so "a/b/R$id.class" and "a/b/R.class" are skipped while
        // "a/b/Rx.class" is kept.
        return name.endsWith(".class") && (!name.substringAfterLast("/")
            .startsWith("R\$") && !name.substringAfterLast("/").startsWith("R.class"))
    }

    override fun provideFunction(): BiConsumer<TransFormStreamInfo, TransFormStreamExtendInfo>? =
        BiConsumer<TransFormStreamInfo, TransFormStreamExtendInfo> { streamInfo, extendInfo ->

            if(!checkClass(extendInfo.name)) {
                // Skipped entries are copied byte for byte so the output still contains them.
                streamInfo.outputStream.write(streamInfo.inputStream.readBytes())
                return@BiConsumer
            }

            val classReader = ClassReader(streamInfo.inputStream)
            // COMPUTE_MAXS recomputes stack and local sizes after the visitor runs, but stack map
            // frames are not recomputed.
            val classWriter = ClassWriter(ClassWriter.COMPUTE_MAXS)

            val visitor = SpdtClassNodeVisitor(project, extension.currentFlavor)
            // The class is read into the visitor first and then replayed into the writer, so the
            // visitor sees the whole class before any bytes are produced.
            classReader.accept(visitor, 0)
            visitor.accept(classWriter)
            streamInfo.outputStream.write(classWriter.toByteArray())
            // The bytes are written before the check, so a flagged class is written and then its
            // output file is deleted; with no output file the log shows null.
            if (visitor.needDelete) {
                println("deleteResult ${extendInfo.outFile?.delete()}, file: ${extendInfo.outFile?.absolutePath}")
            }

        }
}
