/*
 * Collects generators and, on run, writes each generator's files under baseDir, then lists every
 * path in the index file if one is set. Each file goes through write. write compares the new text
 * with the old body, leaving out the leading tag lines, and from that picks which body and which
 * tags to write.
 */
package pl.velmerel.codegen

import java.io.File
import java.time.LocalDateTime

class Codegen {
    private var baseDir = File(".")
    private var indexFile: File? = null
    private var forceMode = true
    private var addLastGenerationTag = false
    private var addLastUpdateTag = true
    private val generators = mutableListOf<Generator>()
    val params = Params()
    val dataTypeMapper = DataTypeMapper()
    val codeIndex = CodeIndex()

    fun baseDir(baseDir: File) = apply { this.baseDir = baseDir }
    fun indexFile(indexFile: File?) = apply { this.indexFile = indexFile }
    fun forceMode(forceMode: Boolean) = apply { this.forceMode = forceMode }
    fun addLastGenerationTag(add: Boolean) = apply { addLastGenerationTag = add }
    fun addLastUpdateTag(add: Boolean) = apply { addLastUpdateTag = add }

    fun generate(generator: Generator) {
        generators += generator
    }

    fun run() {
        val paths = generators.flatMap { generator ->
            val fileParams = generator.params.get<FileGenerationParams>()
            // Paths are the keys of each files map, so the index follows generator order and then
            // each map's order. Each generator's params must hold a FileGenerationParams.
            generator.files().onEach { (path, text) -> write(File(baseDir, path), text, fileParams) }.keys
        }
        indexFile?.run {
            // absoluteFile gives a non-null parent even for a bare relative name such as
            // index.yaml.
            absoluteFile.parentFile.mkdirs()
            writeText(paths.joinToString("") { "- $it\n" })
        }
    }

    private fun write(file: File, text: String, fileParams: FileGenerationParams) {
        if (file.exists() && !forceMode)
            return
        // Tag lines at the top are left out when the old content is compared with the new one.
        val old = if (file.exists()) file.readText(fileParams.charset).lines() else null
        val oldTags = old?.takeWhile { it.startsWith(UPDATE) || it.startsWith(GENERATION) }.orEmpty()
        val oldBody = old?.drop(oldTags.size)?.joinToString("\n")
        // When overrideWhenDiffsOnlyInWhitespaces is false, a body equal to the new text once
        // whitespace is removed is also kept. Old lines are joined again with \n, so a file
        // written with \r\n still matches.
        val keep = oldBody == text || !fileParams.overrideWhenDiffsOnlyInWhitespaces &&
                oldBody?.filterNot { it.isWhitespace() } == text.filterNot { it.isWhitespace() }
        val now = LocalDateTime.now()
        // The generation tag always gets the current time. The old update tag survives only when
        // the body is kept.
        val tags = listOfNotNull(
            if (addLastGenerationTag) GENERATION + now else null,
            if (!addLastUpdateTag) null else oldTags.firstOrNull { keep && it.startsWith(UPDATE) } ?: (UPDATE + now)
        )
        file.parentFile.mkdirs()
        file.writeText((tags + (if (keep) oldBody!! else text).lines()).joinToString(fileParams.lineSeparator), fileParams.charset)
    }

    private companion object {
        const val UPDATE = "// Last update: "
        const val GENERATION = "// Last generation: "
    }
}
