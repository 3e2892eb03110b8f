/*
 * Runs an Android Gradle Plugin transform that sends each class-directory file and each jar entry
 * through one BiConsumer, and writes what it produces to the matching output location. transform
 * picks the consumer once, then handles directory inputs before jar inputs for each
 * TransformInput. A full run wipes all outputs and treats every file and jar as added. An
 * incremental run deletes the outputs of removed inputs and reprocesses only added or changed
 * ones. accept wraps the streams and entry details into the two objects the consumer receives.
 */
package com.teldafen.mobile.plugin.base

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.teldafen.coverage_plugin.bean.TransFormStreamInfo
import com.teldafen.mobile.plugin.bean.TransFormStreamExtendInfo
import com.teldafen.mobile.plugin.util.BeautyLog
import org.apache.commons.io.FileUtils
import org.apache.commons.io.filefilter.TrueFileFilter
import org.gradle.api.Project
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.function.BiConsumer
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

/**
 * Hands every entry of the directory and jar inputs to provideFunction, with its streams opened
 * and closed here, and writes the result to the same place in the outputs.
 */
abstract class BaseTransform(project: Project) : Transform() {

    private val logger = project.logger

    /**
     * Reads one entry and writes it out; null copies every entry unchanged.
     */
    abstract fun provideFunction(): BiConsumer<TransFormStreamInfo, TransFormStreamExtendInfo>?

    /**
     * A transform that is not enabled copies every entry unchanged.
     */
    abstract fun isEnabled(): Boolean

    override fun transform(transformInvocation: TransformInvocation) {
        BeautyLog.log(name, true, logger)
        // isEnabled is asked only when provideFunction returns a consumer; a null consumer or a
        // disabled transform both fall back to a byte-for-byte copy.
        val function = provideFunction()?.takeIf { isEnabled() }
            ?: BiConsumer<TransFormStreamInfo, TransFormStreamExtendInfo> { streamInfo, _ ->
                streamInfo.inputStream.copyTo(streamInfo.outputStream)
            }
        val incremental = transformInvocation.isIncremental
        val outputProvider = transformInvocation.outputProvider
        // A full run starts from empty outputs, so an output whose source file is gone does not
        // linger from an earlier build.
        if (!incremental) {
            outputProvider.deleteAll()
        }
        transformInvocation.inputs.forEach { input ->
            input.directoryInputs.forEach { directoryInput ->
                val outDir = outputProvider.getContentLocation(directoryInput.name,
                    directoryInput.contentTypes, directoryInput.scopes, Format.DIRECTORY)
                // Not incremental: every file counts as added.
                val files = if (incremental) directoryInput.changedFiles else FileUtils.listFiles(
                    directoryInput.file, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE)
                    .associateWith { Status.ADDED }
                files.forEach { (file, status) ->
                    val name = file.relativeTo(directoryInput.file).invariantSeparatorsPath
                    // The output mirrors the input's path under the directory root, e.g.
                    // classes/com/x/Plain.class becomes outDir/com/x/Plain.class; the name uses
                    // forward slashes on any OS.
                    val outFile = File(outDir, name)
                    when (status) {
                        Status.REMOVED -> outFile.delete()
                        Status.ADDED, Status.CHANGED -> {
                            outFile.parentFile.mkdirs()
                            // Opening outFile creates or truncates it before the consumer runs, so
                            // a consumer that writes nothing leaves an empty file unless it
                            // deletes outFile itself.
                            file.inputStream().use { inputStream ->
                                outFile.outputStream().use { outputStream ->
                                    accept(function, inputStream, outputStream, directoryInput, name, file, outFile)
                                }
                            }
                        }
                        else -> {}
                    }
                }
            }
            input.jarInputs.forEach { jarInput ->
                val outJar = outputProvider.getContentLocation(jarInput.name,
                    jarInput.contentTypes, jarInput.scopes, Format.JAR)
                // A jar changes as a whole: NOTCHANGED keeps last run's output jar, REMOVED
                // deletes it, and ADDED or CHANGED rebuild every entry.
                when (if (incremental) jarInput.status else Status.ADDED) {
                    Status.NOTCHANGED -> {}
                    Status.REMOVED -> outJar.delete()
                    else -> {
                        outJar.parentFile.mkdirs()
                        // Each output entry is a new JarEntry carrying only the name, and it is
                        // opened before the consumer runs, so an entry the consumer skips still
                        // appears, empty.
                        JarFile(jarInput.file).use { jarFile ->
                            JarOutputStream(outJar.outputStream()).use { jarOutputStream ->
                                jarFile.entries().asSequence().forEach { entry ->
                                    jarOutputStream.putNextEntry(JarEntry(entry.name))
                                    // The consumer writes straight into the shared jar stream and
                                    // must not close it, because later entries still go there;
                                    // outFile is null for jar entries.
                                    jarFile.getInputStream(entry).use { inputStream ->
                                        accept(function, inputStream, jarOutputStream, jarInput, entry.name, jarInput.file, null)
                                    }
                                    jarOutputStream.closeEntry()
                                }
                            }
                        }
                    }
                }
            }
        }
        // Not reached if any entry throws, as nothing here catches.
        BeautyLog.log(name, false, logger)
    }

    private fun accept(function: BiConsumer<TransFormStreamInfo, TransFormStreamExtendInfo>,
                       inputStream: InputStream, outputStream: OutputStream, input: QualifiedContent,
                       name: String, inputFile: File, outFile: File?) {
        function.accept(TransFormStreamInfo(inputStream, outputStream),
            TransFormStreamExtendInfo(input, name, inputFile, outFile))
    }
}
