/*
 * Wraps a parsed WSDL Definition. of reads it with a new javax.wsdl reader with verbose output
 * off. The name is the definition's local part.
 */
package pl.velmerel.model.wsdl

import javax.wsdl.Definition
import javax.wsdl.factory.WSDLFactory
import pl.velmerel.model.Model

class WsdlApi(val definition: Definition) : Model {
    override val name: String get() = definition.qName.localPart

    companion object {
        /**
         * Reads the WSDL at location, a path or URL.
         */
        fun of(location: String): WsdlApi {
            val reader = WSDLFactory.newInstance().newWSDLReader()
            reader.setFeature("javax.wsdl.verbose", false)
            return WsdlApi(reader.readWSDL(location))
        }
    }
}
