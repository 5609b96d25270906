/*
 * Decides, for each Android application variant, whether the ErrorAnalysisNetwork network
 * instrumentation is on, using a fixed precedence: the project property first, then the variant's
 * build type extension, then the first product flavor that sets a value, and otherwise enabled.
 * Construction reads the project property, then walks every application variant and stores each
 * decision in a map keyed by variant name. isEnabledFor runs the same precedence again on demand
 * from a build type name and a flavor list. Each decision is also logged at info level.
 */
package com.solraren.gradle.error.analysis.network

import com.android.build.gradle.AppExtension
import org.gradle.api.Project
import java.io.Serializable
import java.util.LinkedHashMap
import java.util.Optional

class InstrumentationFlagState(project: Project) : Serializable {
  val projectPropertyValue: Optional<Boolean> = fetchProjectPropertyValue(project)

  /**
   * Marked transient, so it is left out when this object is serialized; only the constructor-time
   * lookups can rely on it.
   */
  @Transient
  private val androidExt: AppExtension = project.extensions.getByType(AppExtension::class.java)

  // <variant, enabled>
  private val variantToInstrumentationEnabledMap: MutableMap<String, Boolean> = LinkedHashMap()

  /**
   * Kotlin runs this block after the property initializers above it, so projectPropertyValue and
   * androidExt are already set when instrumentationEnabledFor reads them.
   */
  init {
    @Suppress("UnstableApiUsage")
    androidExt.applicationVariants.all {
      val variant = this
      variantToInstrumentationEnabledMap[variant.name] = instrumentationEnabledFor(
        variant.name,
        variant.buildType.name,
        variant.productFlavors.map { it.name })
    }
  }

  private fun instrumentationEnabledFor(variant: String, buildType: String?, flavors: List<String>): Boolean {
    fun boolToString(bool: Boolean) = if (bool) "enabled" else "disabled"

    val parsedBuildTypeVal = getBuildTypeExtensionValue(buildType)

    // A project property overrides everything else. For example, a property value of true still
    // enables the variant when its build type sets false.
    return if (projectPropertyValue.isPresent) {
      logger.info("ErrorAnalysisNetwork Instrumentation is ${boolToString(projectPropertyValue.get())} as per the Project Property specified in the 'gradle.properties' file")
      projectPropertyValue.get()
    } else if (parsedBuildTypeVal.isPresent) {
      logger.info("ErrorAnalysisNetwork Instrumentation is ${boolToString(parsedBuildTypeVal.get())} for $variant variant per the Extension Property specified (for buildType=$buildType) in the 'build.gradle' file.")
      parsedBuildTypeVal.get()
    } else {
      // First flavor that sets the extension value wins
      val flavorExtension = flavors
        .map { it to getProductFlavorExtensionValue(it) }
        .firstOrNull { it.second.isPresent }
      if (flavorExtension == null) {
        logger.info("ErrorAnalysisNetwork Instrumentation is enabled by default for $variant variant.")
        true
      } else {
        logger.info("ErrorAnalysisNetwork Instrumentation is ${boolToString(flavorExtension.second.get())} $variant variant per the Extension Property specified (for flavor=${flavorExtension.first}) in the 'build.gradle' file.")
        flavorExtension.second.get()
      }
    }
  }

  /**
   * A null build type counts as "not set", so the decision falls through to the flavors.
   */
  private fun getBuildTypeExtensionValue(buildType: String?): Optional<Boolean> {
    if (buildType == null) {
      return Optional.empty()
    } else {
      // Gradle's getByName throws when no build type has this name.
      return androidExt.buildTypes.getByName(buildType).extensions
        .getByType(ErrorAnalysisNetworkExtension::class.java)
        .isInstrumentationEnabled
    }
  }

  private fun getProductFlavorExtensionValue(flavor: String): Optional<Boolean> {
    val dslFlavor = androidExt.productFlavors.getByName(flavor)
    val flavorExt = dslFlavor.extensions.getByType(ErrorAnalysisNetworkExtension::class.java)
    return flavorExt.isInstrumentationEnabled
  }

  /**
   * Recomputes the decision instead of reading the map, so it also works for names that were never
   * stored.
   */
  fun isEnabledFor(variant: String, buildType: String?, flavors: List<String>): Boolean {
    return instrumentationEnabledFor(variant, buildType, flavors)
  }

  private fun fetchProjectPropertyValue(project: Project): Optional<Boolean> {
    val propKey = ErrorAnalysisNetworkPlugin.INSTRUMENTATION_ENABLED_KEY
    // A property that is declared but null counts as absent.
    if (project.hasProperty(propKey) && project.property(propKey) != null) {
      val propVal = project.property(propKey)!!.toString()
      val parsedPropVal = parseBoolean(propVal)
      // Only the exact lowercase strings are accepted, so "True" or "yes" stops the build with
      // this exception rather than falling back.
      if (!parsedPropVal.isPresent) {
        throw IllegalStateException("Could not get unknown value '$propVal' for the project property '$propKey' defined in the 'gradle.properties' file. Correct format is either '$propKey=false' or '$propKey=true'.")
      }
      return parsedPropVal
    } else {
      return Optional.empty()
    }
  }

  private fun parseBoolean(str: String): Optional<Boolean> {
    return if (str == "true" || str == "false") Optional.of(str.toBoolean()) else Optional.empty()
  }

  companion object {
    private val logger = ErrorAnalysisNetworkPlugin.logger
  }
}
