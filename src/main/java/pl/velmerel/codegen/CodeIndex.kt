package pl.velmerel.codegen

/**
 * Shared by the generators of one run: each model type's name to the qualified name of its class.
 */
class CodeIndex {
    private val classes = mutableMapOf<String, String>()

    fun put(type: String, qualifiedName: String) {
        classes[type] = qualifiedName
    }

    operator fun get(type: String): String? = classes[type]
}
