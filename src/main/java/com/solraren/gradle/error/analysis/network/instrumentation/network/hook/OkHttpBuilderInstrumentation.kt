/*
 * Injects bytecode into OkHttp builder constructors so that each finished builder passes through a
 * static hook: the no-argument constructor gets an add-interceptor call, and the constructor whose
 * descriptor is the client variant gets a remove-excess-interceptors call. The visitor drives it
 * by calling injectBeforeInsn for each instruction, and only return instructions trigger
 * injection. replaceMethod always answers false, so the original instructions are kept and the
 * hook only adds code. The nested factory builds one instance per matched owner, name and
 * descriptor.
 */
package com.solraren.gradle.error.analysis.network.instrumentation.network.hook

import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentation
import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationFactory
import com.solraren.gradle.error.analysis.network.util.AsmString
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

internal class OkHttpBuilderInstrumentation(
    owner: String,
    name: String,
    private val methodDesc: String,
) : BaseInstrumentation(
        owner,
        name,
        methodDesc,
    ) {
    override fun replaceMethod(
        methodVisitor: MethodVisitor,
        opcode: Int,
    ): Boolean = false

    override fun injectBeforeInsn(
        methodVisitor: MethodVisitor,
        opcode: Int,
    ) {
        // The descriptor is fixed per instance, so each constructor gets at most one kind of hook;
        // any other descriptor gets no injection at all.
        if (methodDesc == AsmString.METHOD_DESC_OKHTTP_BUILDER_CONSTRUCTOR) {
            instrumentDefaultConstructor(methodVisitor, opcode)
        } else if (methodDesc == AsmString.METHOD_DESC_OKHTTP_BUILDER_CONSTRUCTOR_CLIENT) {
            instrumentClientConstructor(methodVisitor, opcode)
        }
    }

    private fun instrumentDefaultConstructor(methodVisitor: MethodVisitor, opcode: Int) {
        // if it hits one of these return opcodes at the end of the constructor
        if (opcode in Opcodes.IRETURN..Opcodes.RETURN) {
            // then add our method on the stack before this opcode
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0)
            methodVisitor.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                AsmString.CLASS_REPLACEMENT_OKHTTP_NETWORK_INSTRUMENTATION,
                AsmString.METHOD_REPLACEMENT_ADD_INTERCEPTOR,
                AsmString.METHOD_DESC_REPLACEMENT_ADD_INTERCEPTOR,
                false,
            )
        }
    }

    private fun instrumentClientConstructor(methodVisitor: MethodVisitor, opcode: Int) {
        // if it hits one of these return opcodes at the end of the constructor
        if (opcode in Opcodes.IRETURN..Opcodes.RETURN) {
            // then add our method on the stack before this opcode
            methodVisitor.visitVarInsn(Opcodes.ALOAD, 0)
            methodVisitor.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                AsmString.CLASS_REPLACEMENT_OKHTTP_NETWORK_INSTRUMENTATION,
                AsmString.METHOD_REPLACEMENT_REMOVE_EXCESS_INTERCEPTORS,
                AsmString.METHOD_DESC_REPLACEMENT_REMOVE_EXCESS_INTERCEPTORS,
                false,
            )
        }
    }

    internal class OkHttpBuilderInstrumentationFactory : NetworkObjectInstrumentationFactory {
        override fun newObjectInstrumentation(
            className: String,
            methodName: String,
            methodDesc: String,
        ): NetworkObjectInstrumentation {
            return OkHttpBuilderInstrumentation(className, methodName, methodDesc)
        }
    }
}
