package pl.velmerel.model.oas

import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.oas.models.OpenAPI
import pl.velmerel.model.Model

class RestApi(val openApi: OpenAPI) : Model {
    override val name: String get() = openApi.info.title

    companion object {
        /**
         * Parses an OpenAPI document's text; one that can't be read fails with the parser's messages.
         */
        fun of(text: String): RestApi {
            val result = OpenAPIV3Parser().readContents(text, null, null)
            return RestApi(result.openAPI ?: throw IllegalArgumentException(result.messages.joinToString("; ")))
        }
    }
}
