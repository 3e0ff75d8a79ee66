package pl.velmerel.codegen

import pl.velmerel.model.Model

/**
 * What a generator builder makes: the files of one generator by their path under baseDir, made
 * when Codegen runs.
 */
open class Generator(val params: Params, val files: () -> Map<String, String>)

abstract class GeneratorBuilder<M : Model, T : TypeOfCode, R : Generator> {
    abstract val model: M
    lateinit var toc: TypeOfCode
    lateinit var packageName: String
    lateinit var dataTypeMapper: DataTypeMapper
    lateinit var params: Params
    lateinit var codeIndex: CodeIndex

    /**
     * Sets defaults such as toc, before the configuration is applied.
     */
    abstract fun init()

    abstract fun make(): R

    protected fun file(name: String, body: String) =
        "${packageName.replace('.', '/')}/$name.kt" to "package $packageName\n\n$body\n"

    protected fun function(name: String, args: List<String>, result: String?) =
        "    fun $name(${args.joinToString()})" + (result?.let { ": $it" } ?: "")

    protected fun interfaceFile(name: String, functions: List<String>) =
        file(name, "interface $name {\n${functions.joinToString("\n")}\n}")
}
