/*
 * Instruments an Android application's classes with ASM to add network tracking, and decides for
 * each variant whether that happens. registerForProject subscribes to every variant.
 * registerForVariant asks InstrumentationFlagState about the variant's name, build type and flavor
 * names, and only when it says yes registers this factory for all classes. For each class that
 * passes isInstrumentable, AGP then calls createClassVisitor. That call wraps the next visitor in
 * an InstrumentationVisitor whose InstrumentationConfig carries the class context and the shared
 * list of network object configs.
 */
package com.solraren.gradle.error.analysis.network

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationParameters
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.Variant
import com.solraren.gradle.error.analysis.network.instrumentation.InstrumentationConfig
import com.solraren.gradle.error.analysis.network.instrumentation.InstrumentationVisitor
import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationConfig
import com.solraren.gradle.error.analysis.network.instrumentation.network.config.OkHttpBuilderClientConstructorIC
import com.solraren.gradle.error.analysis.network.instrumentation.network.config.OkHttpBuilderIC
import com.solraren.gradle.error.analysis.network.instrumentation.network.config.UrlConnectionGetContentClassArrayIC
import com.solraren.gradle.error.analysis.network.instrumentation.network.config.UrlConnectionGetContentIC
import com.solraren.gradle.error.analysis.network.instrumentation.network.config.UrlConnectionOpenConnectionIC
import com.solraren.gradle.error.analysis.network.instrumentation.network.config.UrlConnectionOpenConnectionProxyIC
import com.solraren.gradle.error.analysis.network.instrumentation.network.config.UrlConnectionOpenStreamIC
import org.gradle.api.Project
import org.objectweb.asm.ClassVisitor

abstract class ErrorAnalysisNetworkClassVisitorFactory : AsmClassVisitorFactory<InstrumentationParameters.None> {

    companion object {
        /**
         * One list held in the companion, so every InstrumentationConfig built by
         * createClassVisitor receives these same seven config instances.
         */
        private val networkObjectConfigs: List<NetworkObjectInstrumentationConfig> = listOf(
            UrlConnectionGetContentClassArrayIC(),
            UrlConnectionGetContentIC(),
            UrlConnectionOpenConnectionIC(),
            UrlConnectionOpenConnectionProxyIC(),
            UrlConnectionOpenStreamIC(),
            OkHttpBuilderIC(),
            OkHttpBuilderClientConstructorIC(),
        )

        fun registerForProject(
            project: Project,
            instrumentationFlagState: InstrumentationFlagState,
        ) {
            val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)

            // The cast to ApplicationVariant holds because ErrorAnalysisNetworkPlugin.apply
            // returns before registering when the project lacks com.android.application.
            androidComponents.onVariants(androidComponents.selector().all()) { variant: Variant ->
                registerForVariant(variant as ApplicationVariant, instrumentationFlagState)
            }
        }

        internal fun registerForVariant(appVariant: ApplicationVariant, instrumentationFlagState: InstrumentationFlagState) {
            val variantName = appVariant.name
            val buildTypeName = appVariant.buildType
            // productFlavors holds (dimension, flavor) pairs, and only the flavor name is kept;
            // for example [("tier", "free")] becomes ["free"].
            val flavorNames = appVariant.productFlavors.map { (_, flavor) -> flavor }
            val instrumentationEnabled = instrumentationFlagState.isEnabledFor(
                variantName,
                buildTypeName,
                flavorNames,
            )
            if (instrumentationEnabled) {
                // The parameters type is InstrumentationParameters.None, so the configuration
                // lambda has nothing to set.
                appVariant.transformClassesWith(
                    ErrorAnalysisNetworkClassVisitorFactory::class.java,
                    InstrumentationScope.ALL,
                ) {
                }
                // Stack map frames are recomputed only for classes this factory actually
                // transforms, and other classes keep their frames.
                appVariant.setAsmFramesComputationMode(FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES)
            }
        }
    }

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        val instrConfig = InstrumentationConfig(
            classContext,
            networkObjectConfigs,
        )

        return InstrumentationVisitor(
            nextClassVisitor,
            instrConfig,
        )
    }

    /**
     * AGP calls this before createClassVisitor; returning false leaves the class bytes untouched.
     */
    override fun isInstrumentable(classData: ClassData): Boolean {
        // className arrives in dotted form, so it is turned into slash form to match the prefixes;
        // for example "android.app.Activity" becomes "android/app/Activity". The exact "android"
        // check catches a class with that bare name, and the META-INF check ignores case.
        val fqdn = classData.className.replace('.', '/')

        // Android framework, Solraren SDK, Firebase Performance, Okio and META-INF classes are skipped
        return fqdn != "android" &&
            !fqdn.startsWith("android/") &&
            !fqdn.startsWith("com/solraren/android/core") &&
            !fqdn.startsWith("com/solraren/android/error/analysis") &&
            !fqdn.startsWith("com/google/firebase/perf") &&
            !fqdn.startsWith("okio/") &&
            !fqdn.lowercase().startsWith("meta-inf/")
    }
}
