/*
 * Creates the instrumentation for one matched call from its owner, name and descriptor.
 */
package com.solraren.gradle.error.analysis.network.instrumentation.network

interface NetworkObjectInstrumentationFactory {
    fun newObjectInstrumentation(
        className: String,
        methodName: String,
        methodDesc: String,
    ): NetworkObjectInstrumentation
}
