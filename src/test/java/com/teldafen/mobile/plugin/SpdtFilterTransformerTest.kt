/*
 * Drives SpdtFilterTransformer.transform with Java proxies of the AGP invocation, inputs and
 * output provider, over class files built with ASM in a temporary directory. Each class carries an
 * SpdtActual naming one flavor, or none. The first test expects a full Huawei run to keep
 * Huawei-marked, unmarked and R classes plus a text file while dropping Xiaomi-marked ones. It
 * then expects an incremental run to delete only a removed file's output. The second test expects
 * every written file to be kept. Results are read back as sorted paths under output/classes.
 */
package com.teldafen.mobile.plugin

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import org.gradle.api.Project
import org.gradle.api.logging.Logging
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import java.io.File
import java.lang.reflect.Proxy
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

/**
 * Runs the class filter as AGP does, through a stand-in of the TransformInvocation that AGP hands in.
 */
class SpdtFilterTransformerTest {

    @TempDir
    lateinit var temp: File

    /**
     * Lazy because temp is injected after construction; a plain initializer would read the
     * lateinit field too early and throw.
     */
    private val classes by lazy { File(temp, "classes") }
    private val output by lazy { File(temp, "output") }

    /** A Java proxy of T whose methods answer by name; the others return null. */
    private inline fun <reified T> stub(vararg answers: Pair<String, (Array<Any?>) -> Any?>): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, method, args ->
            answers.toMap()[method.name]?.invoke(args ?: emptyArray())
        } as T

    /**
     * Makes a public Java 8 class with no members. With a flavor it adds a class-file-only
     * SpdtActual, as BINARY retention compiles, whose value array holds the flavor class, e.g.
     * Huawei gives com/teldafen/mobile/spdt/annotation/Huawei.
     */
    private fun classBytes(name: String, flavor: String?): ByteArray {
        val writer = ClassWriter(0)
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null)
        if (flavor != null) {
            val annotation = writer.visitAnnotation("Lcom/teldafen/mobile/spdt/annotation/SpdtActual;", false)
            val value = annotation.visitArray("value")
            value.visit(null, Type.getObjectType("com/teldafen/mobile/spdt/annotation/$flavor"))
            value.visitEnd()
            annotation.visitEnd()
        }
        writer.visitEnd()
        return writer.toByteArray()
    }

    private fun write(name: String, bytes: ByteArray) =
        File(classes, name).apply { parentFile.mkdirs() }.writeBytes(bytes)

    /**
     * A null changedFiles makes a full run, since isIncremental answers false; a map makes an
     * incremental run that reports exactly those files and statuses.
     */
    private fun run(flavor: String, changedFiles: Map<File, Status>? = null, jars: List<JarInput> = emptyList()) {
        val extension = SpdtExtension().apply { currentFlavor = flavor }
        val project = stub<Project>("getLogger" to { Logging.getLogger("spdt") })
        val directory = stub<DirectoryInput>("getName" to { "classes" }, "getFile" to { classes },
            "getChangedFiles" to { changedFiles })
        val input = stub<TransformInput>("getDirectoryInputs" to { listOf(directory) }, "getJarInputs" to { jars })
        // Each content location is output/<input name>, so the directory goes to output/classes
        // and the jar to output/lib.
        val outputProvider = stub<TransformOutputProvider>("deleteAll" to { output.deleteRecursively() },
            "getContentLocation" to { args -> File(output, args[0] as String) })
        SpdtFilterTransformer(project, extension).transform(stub<TransformInvocation>(
            "isIncremental" to { changedFiles != null }, "getInputs" to { listOf(input) },
            "getOutputProvider" to { outputProvider }))
    }

    /**
     * Sorted as plain strings, so uppercase META-INF comes before com.
     */
    private fun outputNames(): List<String> =
        File(output, "classes").walk().filter { it.isFile }.map { it.relativeTo(File(output, "classes")).path }.sorted().toList()

    private fun writeClasses() {
        write("com/x/HuaweiImpl.class", classBytes("com/x/HuaweiImpl", "Huawei"))
        write("com/x/XiaomiImpl.class", classBytes("com/x/XiaomiImpl", "Xiaomi"))
        write("com/x/Plain.class", classBytes("com/x/Plain", null))
        // Generated R classes are never filtered, whatever they carry.
        write("com/x/R\$string.class", classBytes("com/x/R\$string", "Xiaomi"))
        write("META-INF/notes.txt", "notes".toByteArray())
    }

    @Test
    fun dropsTheClassesOfOtherFlavorsThenRemovesWhatAnIncrementalRunRemoves() {
        writeClasses()
        // Sits outside any content location, so only the full run's deleteAll can remove it.
        File(output, "stale.class").apply { parentFile.mkdirs() }.writeText("stale")
        val jar = File(temp, "lib.jar")
        JarOutputStream(jar.outputStream()).use {
            it.putNextEntry(JarEntry("com/y/XiaomiLib.class"))
            it.write(classBytes("com/y/XiaomiLib", "Xiaomi"))
        }
        // NOTCHANGED is ignored here because the first run is full, so the jar is rebuilt entry by
        // entry.
        val jarInput = stub<JarInput>("getName" to { "lib" }, "getFile" to { jar }, "getStatus" to { Status.NOTCHANGED })

        run("Huawei", jars = listOf(jarInput))

        assertEquals(listOf("META-INF/notes.txt", "com/x/HuaweiImpl.class", "com/x/Plain.class", "com/x/R\$string.class"), outputNames())
        assertEquals("notes", File(output, "classes/META-INF/notes.txt").readText())
        assertEquals(false, File(output, "stale.class").exists())
        // A jar entry has no file of its own to delete, so it comes through.
        JarFile(File(output, "lib")).use { assertEquals(listOf("com/y/XiaomiLib.class"), it.entries().toList().map { e -> e.name }) }

        // Only Plain.class is reported, as REMOVED, so its output is deleted and every other
        // output stays from the first run.
        run("Huawei", mapOf(File(classes, "com/x/Plain.class") to Status.REMOVED))

        assertEquals(listOf("META-INF/notes.txt", "com/x/HuaweiImpl.class", "com/x/R\$string.class"), outputNames())
    }

    @Test
    fun keepsEveryClassWithoutAFlavor() {
        writeClasses()

        run("")

        assertEquals(listOf("META-INF/notes.txt", "com/x/HuaweiImpl.class", "com/x/Plain.class",
            "com/x/R\$string.class", "com/x/XiaomiImpl.class"), outputNames())
    }
}
