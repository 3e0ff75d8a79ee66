/*
 * Turns an OpenAPI document into Kotlin code. With toc MODEL it makes one data class per
 * components schema, whose properties are all nullable and default to null. With API it makes one
 * interface with a function per operation. type resolves schemas: a $ref becomes its name looked
 * up in codeIndex, items become a List, and anything else goes to dataTypeMapper, format first and
 * then type.
 */
package pl.velmerel.codegen.oas

import io.swagger.v3.oas.models.media.Schema
import pl.velmerel.codegen.Generator
import pl.velmerel.codegen.GeneratorBuilder
import pl.velmerel.codegen.TypeOfCode
import pl.velmerel.model.oas.RestApi

enum class RestCode : TypeOfCode { MODEL, API }

/**
 * MODEL makes a data class per schema under components/schemas, API an interface named after the title.
 */
class RestGeneratorBuilder : GeneratorBuilder<RestApi, RestCode, Generator>() {
    override lateinit var model: RestApi

    override fun init() {
        toc = RestCode.MODEL
    }

    override fun make() = Generator(params) { if (toc == RestCode.API) mapOf(api()) else models() }

    private fun models(): Map<String, String> {
        val schemas = model.openApi.components?.schemas.orEmpty()
        // The names are registered before any class text is built, so a $ref between schemas
        // resolves to the qualified name. A generator that runs later in the same run sees them
        // too.
        schemas.keys.forEach { codeIndex.put(it, "$packageName.$it") }
        return schemas.map { (name, schema) ->
            val properties = schema.properties.orEmpty().map { (p, s) -> "    val $p: ${type(s)}? = null" }
            file(name, "data class $name(\n${properties.joinToString(",\n")}\n)")
        }.toMap()
    }

    private fun api(): Pair<String, String> {
        // Non-word runs split the title and each piece gets a capital first letter, so "Pet store"
        // becomes PetStoreApi.
        val name = model.name.split(Regex("\\W+")).joinToString("") { it.replaceFirstChar(Char::uppercaseChar) } + "Api"
        val functions = model.openApi.paths.orEmpty().values.flatMap { it.readOperations() }.map { op ->
            val body = op.requestBody?.content?.values?.firstOrNull()?.schema
            val args = op.parameters.orEmpty().filter { it.`in` == "path" || it.`in` == "query" }
                .map { "${it.name}: ${type(it.schema)}" } + listOfNotNull(body?.let { "body: ${type(it)}" })
            // Only the first response's first media type sets the result. Without one the function
            // gets no return type.
            val result = op.responses?.values?.firstOrNull()?.content?.values?.firstOrNull()?.schema
            function(op.operationId, args, result?.let { type(it) })
        }
        return interfaceFile(name, functions)
    }

    private fun type(schema: Schema<*>): String = when {
        schema.`$ref` != null -> schema.`$ref`.substringAfterLast('/').let { codeIndex[it] ?: it }
        schema.items != null -> "List<${type(schema.items)}>"
        else -> dataTypeMapper.typeOf(schema.format, schema.type)
    }
}
