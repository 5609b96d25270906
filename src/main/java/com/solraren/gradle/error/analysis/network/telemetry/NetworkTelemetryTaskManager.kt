/*
 * Registers, for each application variant, a task that writes a telemetry resource XML and hands
 * its output directory to AGP as generated resources. createExtension has to run before
 * registerTask reads the extension; otherwise the lookup finds nothing and the task registers
 * anyway.
 */
package com.solraren.gradle.error.analysis.network.telemetry

import com.android.Version
import com.android.build.api.variant.ApplicationVariant
import com.solraren.gradle.error.analysis.network.telemetry.extension.NetworkTelemetryExtension
import com.solraren.gradle.error.analysis.network.telemetry.tasks.NetworkTelemetryResourceTask
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Provider

internal object NetworkTelemetryTaskManager {
    private const val TASK_NAME = "generateNetworkTelemetryResource"
    private const val TASK_GROUP = "solraren"
    private const val TASK_DESCRIPTION = "Generate the resource files for Solraren telemetry report"
    private const val TELEMETRY_RESOURCE_FILE = "solraren_telemetry_resources.xml"
    private const val RESOURCE_GENERATED_DIR = "generated/res/resValues/"
    private const val NETWORK_TELEMETRY_EXTENSION_NAME = "NetworkTelemetryExtension"

    fun registerTask(project: Project, variant: ApplicationVariant) {
        // For example, a variant named debug gives the task generateNetworkTelemetryResourceDebug.
        val variantName = variant.name.capitalize()
        val taskName = TASK_NAME + variantName

        // Only an explicit enabled == false skips registration; a missing extension still
        // registers the task.
        if (project.extensions.findByType(NetworkTelemetryExtension::class.java)?.enabled != false) {
            val resourceDirectory: DirectoryProperty = project.objects.directoryProperty()
            resourceDirectory.set(project.layout.buildDirectory.dir("$RESOURCE_GENERATED_DIR/${variant.name}/values"))
            val taskProvider = project.tasks.register(taskName, NetworkTelemetryResourceTask::class.java) {
                configureTelemetryResourceTask(this, project, resourceDirectory)
            }

            // When the variant has no res sources this is skipped, so the task is registered but
            // nothing depends on it.
            variant.sources.res?.addGeneratedSourceDirectory(taskProvider) { localTask -> localTask.resourcesDir }
        }
    }

    fun createExtension(project: Project) {
        // This name is what build scripts use to configure the block, and registerTask finds it by
        // type.
        project.extensions.create(NETWORK_TELEMETRY_EXTENSION_NAME, NetworkTelemetryExtension::class.java)
    }

    internal fun configureTelemetryResourceTask(task: NetworkTelemetryResourceTask, project: Project, resourceDirectory: Provider<Directory>) {
        task.group = TASK_GROUP
        task.description = TASK_DESCRIPTION
        // Stores the Gradle version and the AGP version in use on the task at configuration time.
        task.gradleVersion = project.gradle.gradleVersion
        task.agpVersion = Version.ANDROID_GRADLE_PLUGIN_VERSION
        // Follows the task's directory, which AGP rewires when the task is handed over as generated
        // resources; resource files sit in its values folder.
        task.resourcesFile.set(task.resourcesDir.file("values/$TELEMETRY_RESOURCE_FILE"))
        task.resourcesDir.set(resourceDirectory)
    }
}
