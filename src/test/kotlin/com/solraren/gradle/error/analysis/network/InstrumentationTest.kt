/*
 * Tests the instrumentation end to end through AGP's own ASM pipeline. One debug variant and a
 * loopback HTTP server are set up once for all tests. A test class or the OkHttp jar is
 * instrumented into a temp location, then loaded through an isolated class loader, so only
 * rewritten bytecode runs. The tests compare results with an uninstrumented run, check the
 * recorded connections and interceptors, check which class names are instrumentable, and check the
 * marker attribute and its rejection on a second pass.
 */
package com.solraren.gradle.error.analysis.network

import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.variant.ApplicationVariant
import com.solraren.android.error.analysis.network.ErrorUrlConnection
import com.solraren.gradle.error.analysis.network.instrumentation.InstrumentedAttribute
import com.solraren.gradle.error.analysis.network.instrumentation.exceptions.AlreadyPerfInstrumentedException
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLClassLoader
import java.net.URLConnection
import java.nio.file.Files
import okhttp3.OkHttpClient
import okio.Buffer
import org.gradle.api.Project
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.objectweb.asm.Attribute
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes

class InstrumentationTest {
    companion object {
        /**
         * Shared by all tests and set once in setUp; project and variant feed every
         * GradleHost.instrument call.
         */
        private lateinit var project: Project
        private lateinit var variant: ApplicationVariant
        private lateinit var server: HttpServer
        private lateinit var url: URL
        /**
         * UrlCalls' name with dots turned into slashes plus .class, used both to read the original
         * bytes and to find the instrumented file.
         */
        private val urlCallsClassFile = UrlCalls::class.java.name.replace('.', '/') + ".class"

        @JvmStatic
        @BeforeAll
        fun setUp() {
            project = GradleHost.androidProject()
            // single throws unless exactly one variant is named debug; this project declares no
            // flavors.
            variant = GradleHost.evaluate(project).single { it.name == "debug" }
            // Port 0 lets the system pick a free port, read back from server.address; a backlog of
            // 0 selects the system default.
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            // Every path answers 200 with its own path in the body, so each call to /calls returns
            // "hello from /calls".
            server.createContext("/") { exchange ->
                val body = "hello from ${exchange.requestURI}".toByteArray()
                exchange.responseHeaders.add("Content-Type", "text/plain")
                // The length is given up front, so the body written must be exactly body.size
                // bytes.
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            server.start()
            url = URL("http://127.0.0.1:${server.address.port}/calls")
        }

        @JvmStatic
        @AfterAll
        fun tearDown() = server.stop(0)
    }

    /** UrlCalls, instrumented as a project class by AGP's pipeline: the output class directory. */
    private fun instrumentedUrlCalls(): File {
        // Copies only UrlCalls' class file into a fresh directory; a directory input makes
        // instrument treat it as project classes.
        val classes = Files.createTempDirectory("classes").toFile()
        File(classes, urlCallsClassFile).apply { parentFile.mkdirs() }
            .writeBytes(UrlCalls::class.java.getResource("/$urlCallsClassFile")!!.readBytes())
        return Files.createTempDirectory("instrumented").toFile().also { GradleHost.instrument(project, variant, classes, it) }
    }

    /**
     * A loader that sees none of the test's own classes: the instrumented ones first, then the test
     * classes with the stubs, kotlin-stdlib and okio.
     */
    private fun isolatedLoader(instrumented: File) = URLClassLoader(
        arrayOf(instrumented.toURI().toURL()) +
            listOf(UrlCalls::class.java, Unit::class.java, Buffer::class.java).map { it.protectionDomain.codeSource.location },
        ClassLoader.getPlatformClassLoader(),
    )

    @Test
    fun `URL calls go through the runtime and return what they returned before`() {
        // Baseline from the uninstrumented class in the test's own loader: five equal bodies, one
        // per URL call in fetchAll.
        val expected = UrlCalls.fetchAll(url)
        assertEquals(List(5) { "hello from /calls" }, expected)

        // In the isolated loader, UrlCalls and ErrorUrlConnection are separate copies, so
        // connections holds only what the instrumented code recorded.
        val loader = isolatedLoader(instrumentedUrlCalls())
        val fetched = loader.loadClass(UrlCalls::class.java.name).getMethod("fetchAll", URL::class.java).invoke(null, url)
        assertEquals(expected, fetched)
        // Read by reflection, since the class comes from another loader and cannot be referenced
        // directly.
        val connections = loader.loadClass(ErrorUrlConnection::class.java.name).getField("connections").get(null) as List<*>
        // One recorded connection per URL call, all for the same url; any call that records twice
        // or not at all changes the list.
        assertEquals(List(5) { url }, connections.map { (it as URLConnection).url })
    }

    @Test
    fun `OkHttp clients and their copies carry exactly one recording interceptor`() {
        // The OkHttp jar on the test classpath; a jar input makes instrument use the dependency
        // visitors and write a jar.
        val okHttp = File(OkHttpClient::class.java.protectionDomain.codeSource.location.toURI())
        // Keeps the jar's file name inside a fresh directory.
        val instrumented = File(Files.createTempDirectory("okhttp").toFile(), okHttp.name)
        GradleHost.instrument(project, variant, okHttp, instrumented)

        val calls = isolatedLoader(instrumented).loadClass(OkHttpCalls::class.java.name)
        // One recording interceptor on the client and one on its copy, whichever Builder
        // constructor built each, plus the single request URL seen.
        assertEquals(listOf(1, 1, listOf(url.toString())), calls.getMethod("run", String::class.java).invoke(null, url.toString()))
    }

    @Test
    fun `isInstrumentable skips the framework, Solraren, Firebase Performance, Okio and META-INF`() {
        // single: the plugin registers exactly one project visitor factory for this variant.
        val factory = GradleHost.visitorFactories(project, variant).single() as ErrorAnalysisNetworkClassVisitorFactory
        val skipped = listOf(
            "android",
            "android.app.Activity",
            "com.solraren.android.core.Session",
            "com.solraren.android.error.analysis.network.ErrorUrlConnection",
            "com.google.firebase.perf.FirebasePerformance",
            "okio.Buffer",
            "META-INF.versions.9.module-info",
        )
        // filter keeps order, so the result equals this list only if every skipped name is
        // rejected and every one here is accepted.
        val instrumented = listOf("androidx.core.app.ActivityCompat", "okhttp3.OkHttpClient", "com.example.app.MainActivity")
        assertEquals(
            instrumented,
            (skipped + instrumented).filter { factory.isInstrumentable(classData(it)) },
        )
    }

    @Test
    fun `each instrumented class carries the marker, and reading it again with the marker known throws`() {
        val bytes = File(instrumentedUrlCalls(), urlCallsClassFile).readBytes()
        val attributes = mutableListOf<Attribute>()
        // Passing an InstrumentedAttribute prototype makes ASM parse the marker into that type
        // instead of a generic Attribute.
        ClassReader(bytes).accept(
            object : ClassVisitor(Opcodes.ASM9) {
                override fun visitAttribute(attribute: Attribute) {
                    attributes += attribute
                }
            },
            arrayOf(InstrumentedAttribute("")),
            0,
        )
        // Exactly one marker, and its extra is csInstrumented.
        assertEquals(listOf("csInstrumented"), attributes.filterIsInstance<InstrumentedAttribute>().map { it.extra })

        val factory = GradleHost.visitorFactories(project, variant).single()
        // The current class is UrlCalls; every other class lookup returns null.
        val context = object : ClassContext {
            override val currentClassData = classData(UrlCalls::class.java.name)
            override fun loadClassData(className: String): ClassData? = null
        }
        // Bytes that already carry the marker must be rejected when passed through the plugin's
        // visitor again.
        assertThrows<AlreadyPerfInstrumentedException> {
            ClassReader(bytes).accept(factory.createClassVisitor(context, ClassWriter(0)), arrayOf(InstrumentedAttribute("")), 0)
        }
    }

    /**
     * ClassData with only a name, so isInstrumentable can decide here by name alone.
     */
    private fun classData(name: String) = object : ClassData {
        override val className = name
        override val classAnnotations = emptyList<String>()
        override val interfaces = emptyList<String>()
        override val superClasses = emptyList<String>()
    }
}
