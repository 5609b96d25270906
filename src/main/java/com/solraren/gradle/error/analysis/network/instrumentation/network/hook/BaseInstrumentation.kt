package com.solraren.gradle.error.analysis.network.instrumentation.network.hook

import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentation

/**
 * Base of the instrumentations created for one matched method.
 */
internal abstract class BaseInstrumentation(
    owner: String,
    name: String,
    desc: String,
) : NetworkObjectInstrumentation
