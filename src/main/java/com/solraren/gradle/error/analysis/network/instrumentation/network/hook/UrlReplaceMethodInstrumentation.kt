/*
 * Swaps a matched URL instance call for one INVOKESTATIC to a runtime method that consumes the
 * same stack operands. The factory fixes the replacement's name and descriptor, and each
 * instrumentation it creates gets those two values regardless of the matched call's owner, name
 * and descriptor.
 */
package com.solraren.gradle.error.analysis.network.instrumentation.network.hook

import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentation
import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationFactory
import com.solraren.gradle.error.analysis.network.util.AsmString
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Replaces a URL call with a static method of the runtime that takes the URL first, so the
 * receiver and arguments already on the stack become its arguments.
 */
internal class UrlReplaceMethodInstrumentation(
    private val replacementName: String,
    private val replacementDesc: String,
) : NetworkObjectInstrumentation {
    /**
     * Returning true tells the caller not to emit the original call; the static call leaves its
     * result on the stack where the original's would have been.
     */
    override fun replaceMethod(methodVisitor: MethodVisitor, opcode: Int): Boolean {
        // The final false marks the owner as a class, not an interface.
        methodVisitor.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            AsmString.CLASS_ERROR_ANALYSIS_NETWORK_URL_CONNECTION,
            replacementName,
            replacementDesc,
            false,
        )
        return true
    }

    internal class Factory(
        private val replacementName: String,
        private val replacementDesc: String,
    ) : NetworkObjectInstrumentationFactory {
        override fun newObjectInstrumentation(
            className: String,
            methodName: String,
            methodDesc: String,
        ): NetworkObjectInstrumentation {
            return UrlReplaceMethodInstrumentation(replacementName, replacementDesc)
        }
    }
}
