package com.solraren.gradle.error.analysis.network.instrumentation.network

/**
 * One call site to instrument: the owner class in internal form, the method name and descriptor,
 * and the factory of its instrumentation.
 */
open class NetworkObjectInstrumentationConfig(
    val className: String,
    val methodName: String,
    val methodDesc: String,
    val factory: NetworkObjectInstrumentationFactory,
)
