package com.solraren.gradle.error.analysis.network.telemetry.extension

/**
 * The extension that is used to configure the network telemetry parameters.
 */
@Suppress("MemberVisibilityCanBePrivate")
open class NetworkTelemetryExtension {
    /**
     * Controls whether the 3rd party library Network telemetry is enabled or not.
     * Default value: true
     */
    var enabled: Boolean = true
}
