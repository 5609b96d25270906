/*
 * Builds an Android values resource document in memory with the JDK DOM API and writes it to a
 * file. A single resources root declares the tools namespace and holds two non-translatable string
 * entries, one for each version value. Each entry uses tools:ignore so lint skips the
 * unused-resource and typography-dash checks for it.
 */
package com.solraren.gradle.error.analysis.network.telemetry.tasks

import java.io.FileOutputStream
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.gradle.api.file.RegularFileProperty
import org.w3c.dom.Document

internal object NetworkTelemetryResourceWriter {
    private const val RESOURCES_TAG = "resources"
    private const val TOOLS_NS = "xmlns:tools"
    private const val TOOLS_URI = "http://schemas.android.com/tools"
    private const val STRING_TAG = "string"
    private const val IGNORE_ATTRIBUTE = "tools:ignore"
    private const val NAME_ATTRIBUTE = "name"
    private const val TRANSLATABLE_ATTRIBUTE = "translatable"
    /**
     * These are comma-separated lint check IDs for tools:ignore. Version text such as 8.1.0-rc01
     * contains hyphens, which TypographyDashes would flag.
     */
    private const val IGNORE_VALUE = "UnusedResources,TypographyDashes"
    private const val TRANSLATABLE_VALUE = "false"
    private const val RESOURCE_NAME_TELEMETRY_GRADLE_VERSION =
        "solraren_telemetry_gradle_version"
    private const val RESOURCE_NAME_TELEMETRY_AGP_VERSION = "solraren_telemetry_agp_version"

    fun createTelemetryResourceFile(
        resourcesFile: RegularFileProperty,
        gradleVersion: String,
        agpVersion: String,
    ) {
        val documentBuilderFactory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
        val documentBuilder: DocumentBuilder = documentBuilderFactory.newDocumentBuilder()
        val document: Document = documentBuilder.newDocument()

        val resourcesElement = document.createElement(RESOURCES_TAG)
        // The namespace is declared as a plain attribute on the root, so the tools: prefix on each
        // string element resolves when the file is parsed again.
        resourcesElement.setAttribute(TOOLS_NS, TOOLS_URI)

        val gradleVersionResourceElement = document.createElement(STRING_TAG)
        gradleVersionResourceElement.setAttribute(
            NAME_ATTRIBUTE,
            RESOURCE_NAME_TELEMETRY_GRADLE_VERSION,
        )
        gradleVersionResourceElement.setAttribute(IGNORE_ATTRIBUTE, IGNORE_VALUE)
        gradleVersionResourceElement.setAttribute(TRANSLATABLE_ATTRIBUTE, TRANSLATABLE_VALUE)
        // textContent stores the raw version text, and the transformer escapes characters such as
        // & or < when it writes.
        gradleVersionResourceElement.textContent = gradleVersion

        resourcesElement.appendChild(gradleVersionResourceElement)

        val agpVersionResourceElement = document.createElement(STRING_TAG)
        agpVersionResourceElement.setAttribute(NAME_ATTRIBUTE, RESOURCE_NAME_TELEMETRY_AGP_VERSION)
        agpVersionResourceElement.setAttribute(IGNORE_ATTRIBUTE, IGNORE_VALUE)
        agpVersionResourceElement.setAttribute(TRANSLATABLE_ATTRIBUTE, TRANSLATABLE_VALUE)
        agpVersionResourceElement.textContent = agpVersion

        resourcesElement.appendChild(agpVersionResourceElement)
        // The root is attached only after both children are added, and a Document accepts just one
        // document element.
        document.appendChild(resourcesElement)

        val transformerFactory = TransformerFactory.newInstance()
        val transformer: Transformer = transformerFactory.newTransformer()
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        // INDENT set to yes puts line breaks between elements, so the generated file stays
        // readable.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")

        val source = DOMSource(document)
        // get() fails if the property has no value. FileOutputStream truncates any existing file,
        // and use closes the stream even when transform throws.
        FileOutputStream(resourcesFile.get().asFile).use { outputStream ->
            val result = StreamResult(outputStream)
            transformer.transform(source, result)
        }
    }
}
