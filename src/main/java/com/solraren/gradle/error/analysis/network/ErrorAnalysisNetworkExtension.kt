package com.solraren.gradle.error.analysis.network

import java.util.Optional

/**
 * Solraren Network Library extension.
 *
 * Can be used to configure the Solraren Network Library plugin per flavor or build type.
 */
open class ErrorAnalysisNetworkExtension {
    /**
     * Null means unset, so a build type or flavor that never sets the flag does not override the
     * others.
     */
    private var instrumentationEnabled: Boolean? = null

    /**
     * Specifies whether the Solraren Network Library instrumentation should be enabled
     * for the variant.
     *
     * Setting the Gradle project property `errorAnalysisNetworkInstrumentationEnabled` to false disables
     * Solraren Network Library for all variants of this project.
     */
    @Suppress("UnusedPrivateMember")
    fun setInstrumentationEnabled(instrumentationEnabled: Boolean) {
        this.instrumentationEnabled = instrumentationEnabled
    }

    /**
     * Empty when the flag was never set, letting the caller tell "not configured" apart from
     * false.
     */
    val isInstrumentationEnabled: Optional<Boolean> get() =
        Optional.ofNullable(instrumentationEnabled)

    override fun toString(): String {
        return "ErrorAnalysisNetworkExtension(instrumentationEnabled: ${instrumentationEnabled})"
    }
}
