package com.solraren.gradle.error.analysis.network

import com.android.build.api.component.impl.ComponentImpl
import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.instrumentation.AsmInstrumentationManager
import com.android.build.gradle.internal.instrumentation.ClassesDataCache
import com.android.build.gradle.internal.instrumentation.ClassesHierarchyResolver
import com.android.build.gradle.internal.instrumentation.InstrumentationIssueHandler
import java.io.File
import java.nio.file.Files
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.objectweb.asm.Opcodes

/**
 * The host's part, for the tests and the example: boots the real Gradle runtime (the gradle-api
 * jar) through ProjectBuilder, applies com.android.application and then this plugin by its ID, as
 * a user's build does, and runs AGP's own ASM pipeline, which ProjectBuilder cannot execute as a
 * task.
 */
object GradleHost {
    const val PLUGIN_ID = "com.solraren.error-analysis-network"

    init {
        // Without a distribution, Gradle finds its modules through these classpath manifests,
        // which it looks up on java.class.path.
        val dir = Files.createTempDirectory("gradle-modules").toFile()
        // Each jar holds only the properties file that Gradle looks up for that module.
        val jars = listOf(
            "gradle-base-services",
            "gradle-core-api",
            "gradle-core",
            "gradle-stdlib-java-extensions",
            "gradle-logging",
            "gradle-dependency-management",
        ).map { module ->
            File(dir, "$module-8.10.2.jar").also { jar ->
                JarOutputStream(jar.outputStream()).use {
                    it.putNextEntry(ZipEntry("$module-classpath.properties"))
                    // Both lists are empty because the modules' classes are already on the test
                    // classpath.
                    it.write("projects=\nruntime=\n".toByteArray())
                }
            }
        }
        // The existing classpath stays first, and the manifest jars are appended after it.
        val classPath = listOf(System.getProperty("java.class.path")) + jars.map { it.path }
        System.setProperty("java.class.path", classPath.joinToString(File.pathSeparator))
    }

    /**
     * Each call gets a fresh temporary directory, so projects share nothing on disk.
     */
    fun project(): Project = ProjectBuilder.builder().withProjectDir(Files.createTempDirectory("app").toFile()).build()

    /**
     * An Android application project with the plugin applied. Gradle properties are set before
     * the plugin, since ProjectBuilder reads no gradle.properties.
     */
    fun androidProject(gradleProperties: Map<String, String> = emptyMap()): Project {
        val project = project()
        gradleProperties.forEach { (key, value) -> project.extensions.extraProperties[key] = value }
        // The namespace and compileSdk are set before evaluation, which AGP needs to create
        // variants.
        project.pluginManager.apply("com.android.application")
        val android = project.extensions.getByType(AppExtension::class.java)
        android.namespace = "com.example.app"
        android.compileSdkVersion(34)
        // Without AGP the plugin adds no extension or task, as PluginTest checks.
        project.pluginManager.apply(PLUGIN_ID)
        return project
    }

    /** Evaluates the project, as Gradle does after the build script, and returns its variants. */
    fun evaluate(project: Project): List<ApplicationVariant> {
        val variants = mutableListOf<ApplicationVariant>()
        // The callback must be registered before evaluation, since AGP creates the variants then.
        // Registering it later would collect nothing.
        project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java).onVariants { variants += it }
        (project as ProjectInternal).evaluate()
        return variants
    }

    /** The variant's task named `<prefix><Variant><suffix>`, if one is registered. */
    fun variantTask(project: Project, prefix: String, variant: String, suffix: String = ""): Task? =
        project.tasks.findByName(prefix + variant.replaceFirstChar(Char::uppercase) + suffix)

    /** Runs a task's actions, after creating the parents of its outputs as Gradle does. */
    fun execute(task: Task) {
        // ProjectBuilder executes no tasks, so nothing else creates these directories.
        task.outputs.files.forEach { it.parentFile.mkdirs() }
        // The actions run directly, with no dependencies, up-to-date checks or task graph.
        task.actions.forEach { it.execute(task) }
    }

    /** The visitor factories that the plugin registered for the variant, configured as AGP's transform does. */
    fun visitorFactories(project: Project, variant: ApplicationVariant, dependencies: Boolean = false): List<AsmClassVisitorFactory<*>> {
        val config = (variant as ComponentImpl<*>).instrumentationCreationConfig
        config.configureAndLockAsmClassesVisitors(project.objects)
        // A jar takes the dependency visitors and a directory takes the project visitors, matching
        // the callers' choice in instrument.
        return if (dependencies) config.registeredDependenciesClassesVisitors else config.registeredProjectClassesVisitors
    }

    /**
     * Instruments a class directory (as project classes) or a jar (as a dependency) with the
     * visitors that the plugin registered for the variant.
     */
    fun instrument(project: Project, variant: ApplicationVariant, input: File, output: File) {
        val visitors = visitorFactories(project, variant, dependencies = !input.isDirectory)
        // Frames are computed in the variant's configured mode, as the real transform computes
        // them.
        val frames = (variant as ComponentImpl<*>).instrumentationCreationConfig.asmFramesComputationMode
        ClassesDataCache().use { cache ->
            val classes = ClassesHierarchyResolver.Builder(cache).addDependenciesSources(input).build()
            AsmInstrumentationManager(
                visitors,
                Opcodes.ASM9,
                classes,
                InstrumentationIssueHandler(),
                frames,
                emptySet(),
                emptyList(),
            ).use {
                // The output has the same form as the input: a directory becomes a directory, and
                // a jar becomes a jar.
                if (input.isDirectory) {
                    it.instrumentClassesFromDirectoryToDirectory(input, output)
                } else {
                    it.instrumentClassesFromJarToJar(input, output)
                }
            }
        }
    }
}
