package pl.velmerel.codegen.maven

import java.io.File
import java.io.StringReader
import org.codehaus.plexus.configuration.xml.XmlPlexusConfiguration
import org.codehaus.plexus.util.xml.Xpp3DomBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CodegenMojoTest {
    @TempDir
    lateinit var dir: File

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

    @Test
    fun `generates models and api from OpenAPI`() {
        mojo(
            "$rest<packageName>p.model</packageName><dataTypeMapper><map type=\"int64\">String</map></dataTypeMapper></generator>" +
                    "$rest<packageName>p.api</packageName><toc>API</toc></generator>"
        ).execute()
        val pet = File(dir, "p/model/Pet.kt").readText()
        assertTrue(pet.contains("    val id: String? = null,\n    val name: String? = null,\n    val tags: List<p.model.Tag>? = null\n)"), pet)
        assertTrue(File(dir, "p/model/Tag.kt").readText().contains("val id: Long? = null"))
        val api = File(dir, "p/api/PetStoreApi.kt").readText()
        assertTrue(api.contains("package p.api\n\ninterface PetStoreApi {\n    fun getPet(id: Long): p.model.Pet\n}"), api)
        assertEquals("- p/model/Pet.kt\n- p/model/Tag.kt\n- p/api/PetStoreApi.kt\n", File(dir, "index.yaml").readText())
    }

    @Test
    fun `generates an interface from WSDL`() {
        mojo(wsdl).execute()
        assertTrue(calculator.readText().contains("interface Calculator {\n    fun add(a: Int, b: Int): Int\n}"))
    }
}
