package com.teldafen.mobile.plugin

import com.android.build.gradle.AppExtension
import com.teldafen.mobile.plugin.util.ResMerge
import org.gradle.api.Plugin
import org.gradle.api.Project
import java.io.File

class SpdtPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val extension = project.extensions.create("spdt", SpdtExtension::class.java)
        val android = project.extensions.getByType(AppExtension::class.java)
        android.registerTransform(SpdtFilterTransformer(project, extension))
        // The spdt block is read once the build script is evaluated; the main res folders are
        // then replaced by the flavor's resources merged over the common ones.
        project.afterEvaluate {
            if (extension.createFlavor) {
                val unionRes = File(project.buildDir, "spdt/res")
                ResMerge().mergeResources(unionRes, project.file("src/${extension.currentFlavor}/res"),
                    project.file("src/main/res"))
                android.sourceSets.getByName("main").res.setSrcDirs(listOf(unionRes))
            }
        }
    }
}
