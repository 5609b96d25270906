/*
 * A custom class-file attribute, named by the class's simple name, that marks a class as already
 * processed. Its body is a single 2-byte constant-pool index of a UTF-8 string. write stores that
 * index, and read resolves it back into extra.
 */
package com.solraren.gradle.error.analysis.network.instrumentation

import androidx.annotation.VisibleForTesting
import org.objectweb.asm.Attribute
import org.objectweb.asm.ByteVector
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Label

class InstrumentedAttribute(
    @field:VisibleForTesting
    val extra: String,
) : Attribute(InstrumentedAttribute::class.java.simpleName) {

    override fun isUnknown(): Boolean {
        return false
    }

    override fun isCodeAttribute(): Boolean {
        return false
    }

    override fun read(
        classReader: ClassReader,
        offset: Int,
        length: Int,
        charBuffer: CharArray?,
        codeAttributeOffset: Int,
        labels: Array<out Label>?,
    ): Attribute {
        // offset points at the 2-byte index, and readUTF8 looks it up in the constant pool.
        return InstrumentedAttribute(classReader.readUTF8(offset, charBuffer))
    }

    override fun write(classWriter: ClassWriter, code: ByteArray?, codeLength: Int, maxStack: Int, maxLocals: Int): ByteVector {
        // newUTF8 adds the string to the constant pool if needed and returns its index.
        return ByteVector().putShort(classWriter.newUTF8(extra))
    }
}
