package com.solraren.gradle.error.analysis.network.instrumentation.exceptions

/**
 * Thrown when a class to instrument already carries the InstrumentedAttribute marker.
 */
class AlreadyPerfInstrumentedException : RuntimeException("Class is already instrumented")
