/*
 * Rewrites compiled classes with ASM so that calls chosen by InstrumentationConfig get network
 * instrumentation code around them or in place of them. visit stores the class name first, and
 * every method is then wrapped in an AdviceAdapter. The adapter asks the config for a
 * NetworkObjectInstrumentation for each method call, and for each zero-operand instruction keyed
 * by the enclosing method. At visitEnd an InstrumentedAttribute marker is appended. If an input
 * class already carries that marker, an AlreadyPerfInstrumentedException is thrown.
 */
package com.solraren.gradle.error.analysis.network.instrumentation

import com.solraren.gradle.error.analysis.network.ErrorAnalysisNetworkPlugin
import com.solraren.gradle.error.analysis.network.instrumentation.exceptions.AlreadyPerfInstrumentedException
import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentation
import org.objectweb.asm.Attribute
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class InstrumentationVisitor(classVisitor: ClassVisitor, private val instrConfig: InstrumentationConfig) : ClassVisitor(ASM_API_VERSION, classVisitor) {
    companion object {
        // ASM API level used for class and method visitors
        private const val ASM_API_VERSION = Opcodes.ASM9

        private val LOGGER = ErrorAnalysisNetworkPlugin.logger

        private const val LOG_VISITS = false
    }

    /**
     * Set only in visitEnd, so visitAttribute can tell this visitor's own marker apart from one
     * read from the input class.
     */
    private var ending = false
    private var currentClassName: String? = null

    override fun visit(
        version: Int,
        access: Int,
        className: String,
        signature: String?,
        superName: String,
        interfaces: Array<out String>?,
    ) {
        currentClassName = className
        super.visit(version, access, className, signature, superName, interfaces)
    }

    override fun visitEnd() {
        ending = true
        // The is-check below can only match an incoming marker if the reader was given an
        // InstrumentedAttribute prototype; otherwise ASM delivers a plain Attribute.
        visitAttribute(InstrumentedAttribute("csInstrumented"))
        super.visitEnd()
    }

    override fun visitAttribute(attribute: Attribute?) {
        super.visitAttribute(attribute)
        // The marker attribute is only expected from our own visitEnd()
        if (!ending && attribute is InstrumentedAttribute) {
            throw AlreadyPerfInstrumentedException()
        }
    }

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<out String>?,
    ): MethodVisitor {
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
        return InstrumentationAdviceAdapter(ASM_API_VERSION, mv, access, name, descriptor)
    }

    private inner class InstrumentationAdviceAdapter(
        api: Int,
        mv: MethodVisitor,
        access: Int,
        private val visitorMethodName: String,
        private val visitorMethodDesc: String,
    ) : AdviceAdapter(api, mv, access, visitorMethodName, visitorMethodDesc) {

        override fun visitInsn(opcode: Int) {
            // The lookup uses the enclosing class and method, not a callee. A match therefore gets
            // injectBeforeInsn for every zero-operand instruction in that method, such as returns
            // and arithmetic, with a fresh instrumentation object each time.
            val instr = getInstrumentation(currentClassName, visitorMethodName, visitorMethodDesc)
            instr?.injectBeforeInsn(mv, opcode)
            super.visitInsn(opcode)
        }

        /**
         * The order is injectBefore, then either the instrumentation's own replacement (when
         * replaceMethod returns true) or the original call, then injectAfter. All of it goes
         * straight to the delegate mv.
         */
        override fun visitMethodInsn(opcode: Int, owner: String, name: String, desc: String, itf: Boolean) {
            val instr = getInstrumentation(owner, name, desc)
            if (instr != null) {
                instr.injectBefore(mv)

                if (!instr.replaceMethod(mv, opcode)) {
                    super.visitMethodInsn(opcode, owner, name, desc, itf)
                }

                instr.injectAfter(mv)
            } else {
                super.visitMethodInsn(opcode, owner, name, desc, itf)
            }
        }

        private fun getInstrumentation(owner: String?, name: String, desc: String): NetworkObjectInstrumentation? {
            // currentClassName is null only if instructions arrive before visit() has run.
            if (owner == null) {
                return null
            } else {
                val factory = instrConfig.getNetworkObjectInstrumentationFactory(owner, name, desc)
                return factory?.newObjectInstrumentation(owner, name, desc)
            }
        }
    }
}
