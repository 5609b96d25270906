package com.solraren.gradle.error.analysis.network.instrumentation

import com.android.build.api.instrumentation.ClassContext
import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationConfig
import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationFactory

/**
 * The network call sites to instrument in one class; a call matches a config only when its owner,
 * name and descriptor all match.
 */
class InstrumentationConfig(
    classContext: ClassContext,
    private val networkObjectConfigs: List<NetworkObjectInstrumentationConfig>,
) {
    fun getNetworkObjectInstrumentationFactory(owner: String, name: String, desc: String): NetworkObjectInstrumentationFactory? {
        // The first config that matches wins, and null leaves the call as it is. A call matches
        // only when its owner, name and descriptor all compare equal to the config's.
        return networkObjectConfigs.firstOrNull {
            it.className == owner && it.methodName == name && it.methodDesc == desc
        }?.factory
    }
}
