/*
 * Runs CodegenMojo in a temporary directory with generators configured from XML strings. It checks
 * the generated text, the index, the tag and rewrite rules, file parameters and the setup of user
 * classes. mojo sets baseDir, index.yaml and a global integer-to-Long mapping, and then each test
 * adjusts more.
 */
package pl.velmerel.codegen.maven

import java.io.File
import java.io.StringReader
import java.util.function.Consumer
import org.codehaus.plexus.configuration.xml.XmlPlexusConfiguration
import org.codehaus.plexus.util.xml.Xpp3DomBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import pl.velmerel.codegen.DataTypeMapper

/**
 * Stands for a user's own class configured through a class attribute.
 */
class Holder {
    /**
     * The last test fills inner through the dotted element inner.text, text through Intercept, and
     * the Lazy mapper through a nested mapper element.
     */
    var inner: Holder? = null
    var text: String? = null
    val mapper = lazy { DataTypeMapper() }
}

class Intercept : Consumer<Holder> {
    override fun accept(holder: Holder) {
        holder.text = "intercepted"
    }
}

class CodegenMojoTest {
    @TempDir
    lateinit var dir: File

    /**
     * rest is left unclosed so each test can add its own elements and the closing tag.
     */
    private val rest = "<generator class=\"pl.velmerel.codegen.oas.RestGeneratorBuilder\"><model>example/petstore.yaml</model>"
    private val wsdl = "<generator class=\"pl.velmerel.codegen.wsdl.WsdlGeneratorBuilder\"><model>example/calculator.wsdl</model><packageName>c</packageName></generator>"
    private val calculator get() = File(dir, "c/Calculator.kt")

    private fun xml(text: String) = XmlPlexusConfiguration(Xpp3DomBuilder.build(StringReader(text)))

    private fun mojo(generators: String, configure: CodegenMojo.() -> Unit = {}) = CodegenMojo().apply {
        baseDir = dir
        indexFile = File(dir, "index.yaml")
        dataTypeMapper = xml("<dataTypeMapper><map type=\"integer\">Long</map></dataTypeMapper>")
        this.generators = xml("<generators>$generators</generators>")
        configure()
    }

    private fun fileParams(settings: String) =
        xml("<params><params class=\"pl.velmerel.codegen.FileGenerationParams\">$settings</params></params>")

    @Test
    fun `generates models and api from OpenAPI`() {
        mojo(
            "$rest<packageName>p.model</packageName><dataTypeMapper><map type=\"int64\">String</map></dataTypeMapper></generator>" +
                    "$rest<packageName>p.api</packageName><toc>API</toc></generator>"
        ).execute()
        val pet = File(dir, "p/model/Pet.kt").readText()
        // Pet.id is String because of this generator's own int64 mapping, and tags uses the
        // qualified name registered in codeIndex.
        assertTrue(pet.contains("    val id: String? = null,\n    val name: String? = null,\n    val tags: List<p.model.Tag>? = null\n)"), pet)
        assertTrue(File(dir, "p/model/Tag.kt").readText().contains("val id: Long? = null"))
        val api = File(dir, "p/api/PetStoreApi.kt").readText()
        // The api generator, declared second, resolves Pet to the qualified name that the model
        // generator registered.
        assertTrue(api.contains("package p.api\n\ninterface PetStoreApi {\n    fun getPet(id: Long): p.model.Pet\n}"), api)
        assertEquals("- p/model/Pet.kt\n- p/model/Tag.kt\n- p/api/PetStoreApi.kt\n", File(dir, "index.yaml").readText())
    }

    @Test
    fun `generates an interface from WSDL`() {
        mojo(wsdl).execute()
        assertTrue(calculator.readText().contains("interface Calculator {\n    fun add(a: Int, b: Int): Int\n}"))
    }

    @Test
    fun `rewrites only when forced and changed beyond whitespace`() {
        mojo(wsdl).execute()
        val update = calculator.readLines()[0]
        calculator.appendText("// edited")
        // Without force the existing file is left alone, edit included.
        mojo(wsdl) { forceMode = false }.execute()
        assertTrue(calculator.readText().endsWith("// edited"))
        // Forced, and with a body that now differs, the file is rewritten and the update tag gets
        // a new time.
        mojo(wsdl).execute()
        assertNotEquals(update, calculator.readLines()[0])
        // A whitespace-only change is kept until overrideWhenDiffsOnlyInWhitespaces is turned on
        // below.
        calculator.writeText(calculator.readText().replace("fun add", "fun  add"))
        mojo(wsdl).execute()
        assertTrue(calculator.readText().contains("fun  add"))
        mojo(wsdl) { params = fileParams("<overrideWhenDiffsOnlyInWhitespaces>true</overrideWhenDiffsOnlyInWhitespaces>") }.execute()
        assertTrue(calculator.readText().contains("    fun add("))
    }

    @Test
    fun `update tag stays, generation tag is renewed`() {
        // Each call runs the mojo with the generation tag on and returns the generation line and
        // then the update line.
        val tags = { mojo(wsdl) { addLastGenerationTag = true }.execute(); calculator.readLines().take(2) }
        val (generation, update) = tags()
        assertTrue(generation.startsWith("// Last generation: ") && update.startsWith("// Last update: "))
        val (nextGeneration, nextUpdate) = tags()
        // The body is unchanged, so the update tag stays while the generation tag is renewed.
        assertEquals(update, nextUpdate)
        assertNotEquals(generation, nextGeneration)
    }

    @Test
    fun `line separator and charset`() {
        mojo(wsdl) { lineSeparator = "\r\n" }.execute()
        assertTrue(calculator.readText().contains("interface Calculator {\r\n"))
        // Both the mojo's charset and a params FileGenerationParams are given, and the file reads
        // back as UTF-16, so the params setting wins.
        mojo(wsdl) { charset = "ISO-8859-1"; params = fileParams("<charset>UTF-16</charset>") }.execute()
        assertTrue(calculator.readText(Charsets.UTF_16).contains("interface Calculator {\n"))
    }

    @Test
    fun `class elements, dotted names and interceptors`() {
        // Here the class-carrying element is named set and sits inside the generator rather than
        // on the mojo.
        val fileParams = "<params><set class=\"pl.velmerel.codegen.FileGenerationParams\"><charset>UTF-16</charset></set></params>"
        mojo(wsdl.replace("</generator>", "$fileParams</generator>")).execute()
        assertTrue(calculator.readText(Charsets.UTF_16).contains("fun add"))

        val holder = mojo("") {
            params = xml(
                "<params><params class=\"pl.velmerel.codegen.maven.Holder\"><inner.text>dotted</inner.text><mapper><map type=\"x\">Y</map></mapper>" +
                        "<interceptor class=\"pl.velmerel.codegen.maven.Intercept\"/></params></params>"
            )
        }.makeCodegen().params.get<Holder>()
        assertEquals("dotted", holder.inner?.text)
        assertEquals("intercepted", holder.text)
        assertEquals("Y", holder.mapper.value.typeOf("x"))
    }

    @Test
    fun `unhandled elements and unknown classes fail`() {
        // An element that no property handles fails with a message that names it. An unknown class
        // attribute fails when the class is loaded.
        val error = assertThrows(IllegalStateException::class.java) { mojo("$rest<unknown>x</unknown></generator>").execute() }
        assertTrue(error.message!!.startsWith("Can't handle <unknown>"))
        assertThrows(ClassNotFoundException::class.java) { mojo("<generator class=\"pl.velmerel.Unknown\"/>").execute() }
    }
}
