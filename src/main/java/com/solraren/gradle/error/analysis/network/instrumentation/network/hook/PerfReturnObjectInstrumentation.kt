/*
 * Rewrites the value a call leaves on the operand stack: right after the call, the value goes
 * through a static instrument method, and the result is cast back to the type the call site
 * expects. Subclasses choose that type by passing its internal name.
 */
package com.solraren.gradle.error.analysis.network.instrumentation.network.hook

import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentation
import com.solraren.gradle.error.analysis.network.util.AsmString
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

internal open class PerfReturnObjectInstrumentation(
    private val returnType: String,
) : NetworkObjectInstrumentation, Opcodes {
    /**
     * Must run only after the wrapped call has pushed its result, because the static method takes
     * that value from the stack.
     */
    override fun injectAfter(methodVisitor: MethodVisitor) {
        // Wrap the resulting call using the Instrumentation
        methodVisitor.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            AsmString.CLASS_ERROR_ANALYSIS_NETWORK_URL_CONNECTION,
            AsmString.METHOD_ERROR_ANALYSIS_NETWORK_URL_CONNECTION_INSTRUMENT_WITH_OBJECT,
            AsmString.METHOD_DESC_ERROR_ANALYSIS_NETWORK_URL_CONNECTION_INSTRUMENT_WITH_OBJECT,
            false,
        )

        // Cast the resulting object to the correct Type
        methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, returnType)
    }
}
