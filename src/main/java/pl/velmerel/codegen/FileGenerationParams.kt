/*
 * Per-generator output settings read by Codegen.write: charset, separator, whitespace rule.
 */
package pl.velmerel.codegen

import java.nio.charset.Charset

class FileGenerationParams {
    var charset: Charset = Charsets.UTF_8
    var overrideWhenDiffsOnlyInWhitespaces: Boolean = false
    var lineSeparator: String = System.lineSeparator()
}
