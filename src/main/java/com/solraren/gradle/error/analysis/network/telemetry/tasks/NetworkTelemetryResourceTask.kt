/*
 * Gradle task that writes the values of gradleVersion and agpVersion into the file held by
 * resourcesFile, handing the XML building to NetworkTelemetryResourceWriter. Both strings are task
 * inputs, so changing either one makes Gradle rerun the task.
 */
package com.solraren.gradle.error.analysis.network.telemetry.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * The task that generates the file containing the configuration resources used by Error Analysis Network.
 */
@Suppress("LeakingThis")
open class NetworkTelemetryResourceTask : DefaultTask() {

    @get:OutputFile
    val resourcesFile: RegularFileProperty = project.objects.fileProperty()

    @get:OutputDirectory
    val resourcesDir: DirectoryProperty = project.objects.directoryProperty()

    @Input
    lateinit var gradleVersion: String

    @Input
    lateinit var agpVersion: String

    @TaskAction
    fun generateResourceFile() {
        // If either version was never assigned, the action returns without writing anything, and
        // no error is raised.
        if (::gradleVersion.isInitialized && ::agpVersion.isInitialized) {
            NetworkTelemetryResourceWriter.createTelemetryResourceFile(
                resourcesFile,
                gradleVersion,
                agpVersion,
            )
        }
    }
}
