/*
 * Declares the two OkHttp Builder constructor call sites to instrument; both use the same Builder
 * instrumentation, but each config holds its own factory instance.
 */
package com.solraren.gradle.error.analysis.network.instrumentation.network.config

import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationConfig
import com.solraren.gradle.error.analysis.network.instrumentation.network.hook.OkHttpBuilderInstrumentation
import com.solraren.gradle.error.analysis.network.util.AsmString

internal class OkHttpBuilderIC : NetworkObjectInstrumentationConfig(
    AsmString.CLASS_OKHTTP_BUILDER,
    AsmString.METHOD_INIT,
    AsmString.METHOD_DESC_OKHTTP_BUILDER_CONSTRUCTOR,
    OkHttpBuilderInstrumentation.OkHttpBuilderInstrumentationFactory(),
)

/**
 * InstrumentationConfig matches owner, name and descriptor by exact equality, so this second
 * constructor overload needs its own config to be instrumented at all.
 */
internal class OkHttpBuilderClientConstructorIC : NetworkObjectInstrumentationConfig(
    AsmString.CLASS_OKHTTP_BUILDER,
    AsmString.METHOD_INIT,
    AsmString.METHOD_DESC_OKHTTP_BUILDER_CONSTRUCTOR_CLIENT,
    OkHttpBuilderInstrumentation.OkHttpBuilderInstrumentationFactory(),
)
