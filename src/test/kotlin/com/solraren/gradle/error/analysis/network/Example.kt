package com.solraren.gradle.error.analysis.network

import com.android.build.gradle.AppExtension
import com.solraren.gradle.error.analysis.network.telemetry.tasks.NetworkTelemetryResourceTask
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: does the host's part for a small Android application that applies the plugin, prints
 * what the plugin registered, runs one telemetry task, and instruments the given jar or class
 * directory for an instrumented variant.
 *
 * Arguments: <jar or class directory> <output path> [-Pkey=value ...]
 */
fun main(args: Array<String>) {
    // Arguments starting with -P become Gradle properties; all other arguments are paths, and
    // there must be exactly two.
    val (properties, paths) = args.partition { it.startsWith("-P") }
    require(paths.size == 2) { "arguments: <jar or class directory> <output path> [-Pkey=value ...]" }
    // -Pkey=value maps key to value. An argument with no '=' maps its name to the whole argument,
    // prefix included.
    val gradleProperties = properties.associate { it.removePrefix("-P").substringBefore('=') to it.substringAfter('=') }

    val project = GradleHost.androidProject(gradleProperties)
    val android = project.extensions.getByType(AppExtension::class.java)
    android.flavorDimensions("tier")
    android.productFlavors.create("free") { dimension = "tier" }
    android.productFlavors.create("paid") {
        dimension = "tier"
        // With paid switched off, only the free variants are instrumented, unless a -P property
        // decides for every variant.
        extensions.getByType(ErrorAnalysisNetworkExtension::class.java).setInstrumentationEnabled(false)
    }
    project.dependencies.add("implementation", "com.squareup.okhttp3:okhttp:4.12.0")
    val variants = GradleHost.evaluate(project)

    // A variant counts as instrumented when its transform…ClassesWithAsm task exists; the tests
    // use the same criterion.
    val instrumented = variants.filter { GradleHost.variantTask(project, "transform", it.name, "ClassesWithAsm") != null }
    for (variant in variants) {
        val telemetry = GradleHost.variantTask(project, "generateNetworkTelemetryResource", variant.name)?.name ?: "none"
        println("${variant.name}: instrumented=${variant in instrumented}, telemetry task: $telemetry")
    }

    // Only the first telemetry task found runs. None exists when telemetry is disabled or OkHttp
    // is not version 4.
    val telemetryTask = variants.firstNotNullOfOrNull { GradleHost.variantTask(project, "generateNetworkTelemetryResource", it.name) }
    if (telemetryTask is NetworkTelemetryResourceTask) {
        GradleHost.execute(telemetryTask)
        val file = telemetryTask.resourcesFile.get().asFile
        println("${telemetryTask.name} wrote $file:\n${file.readText()}")
    }

    val variant = instrumented.firstOrNull()
    if (variant == null) {
        println("No variant is instrumented: nothing to instrument.")
    } else {
        // This destructuring relies on the earlier check that there are exactly two paths.
        val (input, output) = paths.map { File(it).absoluteFile }
        output.parentFile.mkdirs()
        GradleHost.instrument(project, variant, input, output)
        println("Instrumented $input for ${variant.name} into $output")
    }
    // Gradle's services keep threads that a build would close: end here.
    exitProcess(0)
}
