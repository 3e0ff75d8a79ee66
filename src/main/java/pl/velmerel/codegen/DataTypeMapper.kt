package pl.velmerel.codegen

/**
 * Maps a model's data type (an OpenAPI format or type, an XSD type's local name) to a Kotlin type.
 */
class DataTypeMapper(
    private val types: MutableMap<String, String> = mutableMapOf(
        "string" to "String", "integer" to "Int", "int" to "Int", "int64" to "Long", "long" to "Long",
        "number" to "Double", "double" to "Double", "boolean" to "Boolean"
    )
) {

    fun map(type: String, target: String) {
        types[type] = target
    }

    /**
     * The target of the first of types that is mapped, Any when none is.
     */
    fun typeOf(vararg type: String?): String = type.firstNotNullOfOrNull { types[it] } ?: "Any"

    fun copy() = DataTypeMapper(types.toMutableMap())
}
