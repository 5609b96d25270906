/*
 * Tests the plugin as a user's build applies it: the extensions each build type, flavor and
 * project gets, which variants get AGP's ASM transform under per-DSL settings and the Gradle
 * property, and when the telemetry task is registered and what it writes. Each test builds a fresh
 * Android project through GradleHost, optionally with flavor dimensions and an okhttp dependency,
 * then evaluates it so variant tasks exist.
 */
package com.solraren.gradle.error.analysis.network

import com.android.Version
import com.android.build.gradle.AppExtension
import com.solraren.gradle.error.analysis.network.telemetry.extension.NetworkTelemetryExtension
import com.solraren.gradle.error.analysis.network.telemetry.tasks.NetworkTelemetryResourceTask
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PluginTest {
    /**
     * Dimensions are declared in the given order, which sets flavor priority; tier adds free and
     * paid, store adds google and amazon, and any other dimension name throws from getValue.
     */
    private fun flavoredProject(
        gradleProperties: Map<String, String> = emptyMap(),
        dimensions: List<String> = listOf("tier"),
    ): Project {
        val project = GradleHost.androidProject(gradleProperties)
        val android = project.extensions.getByType(AppExtension::class.java)
        android.flavorDimensions(*dimensions.toTypedArray())
        val flavors = mapOf("tier" to listOf("free", "paid"), "store" to listOf("google", "amazon"))
        dimensions.forEach { dimension -> flavors.getValue(dimension).forEach { android.productFlavors.create(it) { this.dimension = dimension } } }
        return project
    }

    /**
     * Each name is looked up as a build type first, then as a flavor; getByName throws for a name
     * that is neither.
     */
    private fun Project.setInstrumentation(vararg settings: Pair<String, Boolean>) {
        val android = extensions.getByType(AppExtension::class.java)
        settings.forEach { (name, enabled) ->
            val dsl = android.buildTypes.findByName(name) ?: android.productFlavors.getByName(name)
            dsl.extensions.getByType(ErrorAnalysisNetworkExtension::class.java).setInstrumentationEnabled(enabled)
        }
    }

    /**
     * A variant counts as instrumented when AGP registered its transform task, e.g.
     * transformFreeDebugClassesWithAsm for freeDebug; evaluate must run first so the tasks exist.
     */
    private fun instrumentedVariants(project: Project): Set<String> {
        val variants = GradleHost.evaluate(project).map { it.name }
        return variants.filter { GradleHost.variantTask(project, "transform", it, "ClassesWithAsm") != null }.toSet()
    }

    @Test
    fun `every build type and flavor gets the extension, the project the telemetry extension`() {
        val project = flavoredProject()
        val android = project.extensions.getByType(AppExtension::class.java)
        // Two build types plus two flavors, every one of them carrying the extension.
        assertEquals(setOf("debug", "release", "free", "paid"), android.buildTypes.names + android.productFlavors.names)
        (android.buildTypes + android.productFlavors).forEach {
            assertNotNull(it.extensions.findByType(ErrorAnalysisNetworkExtension::class.java))
        }
        assertNotNull(project.extensions.findByType(NetworkTelemetryExtension::class.java))

        // Without com.android.application the plugin adds no extension and registers no task.
        val plain = GradleHost.project()
        plain.pluginManager.apply(GradleHost.PLUGIN_ID)
        assertEquals(null, plain.extensions.findByName("NetworkTelemetryExtension"))
        assertEquals(emptySet<String>(), plain.tasks.names)
    }

    @Test
    fun `instrumentation is on by default, a build type beats a flavor, the first flavor that sets one decides`() {
        // With nothing set, every variant is instrumented.
        assertEquals(setOf("freeDebug", "freeRelease", "paidDebug", "paidRelease"), instrumentedVariants(flavoredProject()))

        val project = flavoredProject(dimensions = listOf("tier", "store"))
        // Release=true instruments all four release variants whatever the flavors say. In debug,
        // flavors decide in dimension order: paid=true beats amazon=false for paidAmazonDebug;
        // free sets nothing, so amazon=false drops freeAmazonDebug, while freeGoogleDebug keeps
        // the default.
        project.setInstrumentation("release" to true, "paid" to true, "amazon" to false)
        assertEquals(
            setOf("freeGoogleDebug", "paidGoogleDebug", "paidAmazonDebug", "freeGoogleRelease", "freeAmazonRelease", "paidGoogleRelease", "paidAmazonRelease"),
            instrumentedVariants(project),
        )
    }

    @Test
    fun `the Gradle property decides for every variant and takes only true or false`() {
        val off = flavoredProject(mapOf(ErrorAnalysisNetworkPlugin.INSTRUMENTATION_ENABLED_KEY to "false"))
        // Property false overrides even a build type set to true.
        off.setInstrumentation("debug" to true)
        assertEquals(emptySet<String>(), instrumentedVariants(off))

        val on = flavoredProject(mapOf(ErrorAnalysisNetworkPlugin.INSTRUMENTATION_ENABLED_KEY to "true"))
        // Property true overrides release=false and free=false, so all four variants are
        // instrumented.
        on.setInstrumentation("release" to false, "free" to false)
        assertEquals(setOf("freeDebug", "freeRelease", "paidDebug", "paidRelease"), instrumentedVariants(on))

        // An invalid value fails while the project is set up, so the exception comes from
        // flavoredProject itself.
        val failure = assertThrows<Exception> { flavoredProject(mapOf(ErrorAnalysisNetworkPlugin.INSTRUMENTATION_ENABLED_KEY to "yes")) }
        // The readable message is on the innermost cause, reached by following the cause links to
        // the end.
        val message = generateSequence<Throwable>(failure) { it.cause }.last().message
        assertEquals(
            "Could not get unknown value 'yes' for the project property 'errorAnalysisNetworkInstrumentationEnabled' defined in the 'gradle.properties' file. " +
                "Correct format is either 'errorAnalysisNetworkInstrumentationEnabled=false' or 'errorAnalysisNetworkInstrumentationEnabled=true'.",
            message,
        )
    }

    @Test
    fun `with OkHttp 4 each variant's telemetry task writes the versions into its generated resources`() {
        val project = flavoredProject()
        project.dependencies.add("implementation", "com.squareup.okhttp3:okhttp:4.12.0")
        val variants = GradleHost.evaluate(project)
        // Two build types times two flavors.
        assertEquals(4, variants.size)
        variants.forEach { variant ->
            val task = GradleHost.variantTask(project, "generateNetworkTelemetryResource", variant.name) as NetworkTelemetryResourceTask
            assertEquals("solraren", task.group)
            // Runs the task's actions directly, after GradleHost creates its outputs' parent
            // directories.
            GradleHost.execute(task)
            // AGP hands the task's directory to the variant as a resource folder.
            val file = File(task.resourcesDir.get().asFile, "values/solraren_telemetry_resources.xml")
            val strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("string")
            // Maps each string element's name attribute to its text; the file must hold exactly
            // these two strings.
            val values = (0 until strings.length).associate { strings.item(it).attributes.getNamedItem("name").nodeValue to strings.item(it).textContent }
            assertEquals(
                mapOf(
                    "solraren_telemetry_gradle_version" to project.gradle.gradleVersion,
                    "solraren_telemetry_agp_version" to Version.ANDROID_GRADLE_PLUGIN_VERSION,
                ),
                values,
            )
        }
    }

    @Test
    fun `no telemetry task when the extension disables it or OkHttp is not 4`() {
        // Each case blocks registration on its own: OkHttp 4.12.0 with the telemetry extension
        // disabled, and OkHttp 3.14.9 with nothing changed.
        val cases = listOf<Pair<String, Project.() -> Unit>>(
            "4.12.0" to { extensions.getByType(NetworkTelemetryExtension::class.java).enabled = false },
            "3.14.9" to {},
        )
        for ((okHttpVersion, configure) in cases) {
            val project = flavoredProject()
            project.dependencies.add("implementation", "com.squareup.okhttp3:okhttp:$okHttpVersion")
            // The tweak runs before evaluate, so it is in place when the project is evaluated.
            project.configure()
            GradleHost.evaluate(project)
            // The OkHttp version is the failure message, naming the case that failed.
            assertTrue(project.tasks.names.none { it.startsWith("generateNetworkTelemetryResource") }, okHttpVersion)
        }
    }
}
