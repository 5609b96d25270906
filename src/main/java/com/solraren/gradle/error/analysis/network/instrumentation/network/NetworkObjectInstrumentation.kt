package com.solraren.gradle.error.analysis.network.instrumentation.network

import org.objectweb.asm.MethodVisitor

/**
 * Bytecode hooks around one matched call; each does nothing unless overridden.
 */
interface NetworkObjectInstrumentation {
    /**
     * Each default adds no instructions, so a hook changes the bytecode only where an
     * implementation overrides it.
     */
    fun injectBefore(methodVisitor: MethodVisitor) {
    }

    /**
     * Returns true when it has emitted a replacement for the original call, false to keep the
     * original call.
     */
    fun replaceMethod(methodVisitor: MethodVisitor, opcode: Int): Boolean = false

    fun injectAfter(methodVisitor: MethodVisitor) {
    }

    /**
     * Called before each zero-operand instruction of a method that itself matches a config.
     */
    fun injectBeforeInsn(methodVisitor: MethodVisitor, opcode: Int) {
    }
}
