/*
 * Gradle plugin for Android application projects that sets up network instrumentation and
 * telemetry tasks. apply logs an error and returns at once if com.android.application is absent.
 * Otherwise it creates the telemetry extension and, through perform, adds an errorAnalysisNetwork
 * extension to every build type and flavor. perform then hands the per-variant decision to
 * ErrorAnalysisNetworkClassVisitorFactory unless the project property turns instrumentation off.
 * Separately, each variant gets a telemetry task only when the project's OkHttp major version is
 * supported.
 */
package com.solraren.gradle.error.analysis.network

import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.gradle.AppExtension
import com.solraren.gradle.error.analysis.network.telemetry.NetworkTelemetryTaskManager
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ErrorAnalysisNetworkPlugin : Plugin<Project> {
    companion object {
        const val PLUGIN_NAME = "ErrorAnalysisNetworkPlugin"
        const val EXTENSION_NAME = "errorAnalysisNetwork"
        const val INSTRUMENTATION_ENABLED_KEY = "errorAnalysisNetworkInstrumentationEnabled"
        /**
         * The major version is compared as a string, so only "4" passes.
         */
        private val MAJOR_OKHTTP_VERSIONS_SUPPORTED: List<String> = listOf("4")
        val logger: Logger = LoggerFactory.getLogger(PLUGIN_NAME)
    }

    override fun apply(project: Project) {
        // hasPlugin only sees plugins applied so far, so the application plugin must be applied
        // before this one.
        if (!project.pluginManager.hasPlugin("com.android.application")) {
            logger.error("ErrorAnalysisNetworkPlugin can only be used with Android application projects.")
            return
        }
        NetworkTelemetryTaskManager.createExtension(project)
        perform(project)
        val androidComponents = project.extensions.getByType(
            ApplicationAndroidComponentsExtension::class.java,
        )
        // The OkHttp check runs again for each variant, and its result decides only whether the
        // telemetry task is registered.
        androidComponents.onVariants { variant ->
            if (checkLibrarySupportedVersion(project)) {
                NetworkTelemetryTaskManager.registerTask(project, variant)
            }
        }

    }

    private fun perform(project: Project) {
        val androidExt: AppExtension =
            project.extensions.getByType(AppExtension::class.java)
        registerExtension(androidExt)
        val instrumentationFlagState = InstrumentationFlagState(project)
        val parsedProjectPropertyValue = instrumentationFlagState.projectPropertyValue
        // Only an explicit false disables the plugin here; an absent or true value passes each
        // variant on to InstrumentationFlagState.isEnabledFor.
        if (parsedProjectPropertyValue.isPresent &&
            !parsedProjectPropertyValue.get()
        ) {
            logger.info("ErrorAnalysisNetworkPlugin is disabled for the project.")
        } else {
            ErrorAnalysisNetworkClassVisitorFactory.registerForProject(project, instrumentationFlagState)
        }
    }

    // Uses the major version of the first OkHttp dependency in the project configurations that
    // declares one; a dependency whose version comes from a platform declares none.
    private fun checkLibrarySupportedVersion(evaluatedProject: Project): Boolean {
        val allDependencies = evaluatedProject.configurations
            .flatMap { it.dependencies }
        val okHttpDependencies = allDependencies
            .filter { it.group == "com.squareup.okhttp3" && it.name.contains("okhttp") }
        // For example "4.12.0" splits into ["4", "12", "0"] and yields "4". If no dependency
        // yields a version, the method returns false without logging anything.
        val majorOkHttpVersion = okHttpDependencies
            .mapNotNull { it.version?.split(Regex("\\.")).orEmpty().dropLastWhile { it.isEmpty() }.firstOrNull() }
            .firstOrNull() ?: return false
        // For example "5.0.0" gives "5", which is not in the list, so the error is logged and the
        // task is skipped.
        return if (MAJOR_OKHTTP_VERSIONS_SUPPORTED.contains(majorOkHttpVersion)) {
            true
        } else {
            logger.error(
                "ErrorAnalysisNetworkPlugin only supports OkHttp version 4 and OkHttp version " +
                    "${majorOkHttpVersion} is present in your project. Solraren Network Analysis " +
                    "instrumentation plugin has not been applied to your project.",
            )
            false
        }
    }

    /**
     * all {} applies to build types and flavors that exist now and to those added later, so each
     * one gets its own ErrorAnalysisNetworkExtension under the errorAnalysisNetwork name.
     */
    private fun registerExtension(androidExt: AppExtension) {
        androidExt.buildTypes.all {
            extensions.add(EXTENSION_NAME, ErrorAnalysisNetworkExtension::class.java)
        }
        androidExt.productFlavors.all {
            extensions.add(EXTENSION_NAME, ErrorAnalysisNetworkExtension::class.java)
        }
    }
}
