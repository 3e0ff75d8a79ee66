/*
 * Turns a WSDL definition into one Kotlin interface per portType, named by its local name, with a
 * function per operation. Input message parts become arguments in their order, and the first
 * output part, if there is one, gives the result type.
 */
package pl.velmerel.codegen.wsdl

import javax.wsdl.Message
import javax.wsdl.Operation
import javax.wsdl.Part
import javax.wsdl.PortType
import pl.velmerel.codegen.Generator
import pl.velmerel.codegen.GeneratorBuilder
import pl.velmerel.codegen.TypeOfCode
import pl.velmerel.model.wsdl.WsdlApi

enum class WsdlCode : TypeOfCode { INTERFACE }

/**
 * Makes an interface per portType, with a function per operation.
 */
class WsdlGeneratorBuilder : GeneratorBuilder<WsdlApi, WsdlCode, Generator>() {
    override lateinit var model: WsdlApi

    override fun init() {
        toc = WsdlCode.INTERFACE
    }

    override fun make() = Generator(params) {
        model.definition.portTypes.values.map { it as PortType }.associate { portType ->
            val functions = portType.operations.map { it as Operation }.map { op ->
                val args = parts(op.input?.message).map { "${it.name}: ${type(it)}" }
                val result = parts(op.output?.message).firstOrNull()
                function(op.name, args, result?.let { type(it) })
            }
            val name = portType.qName.localPart
            interfaceFile(name, functions)
        }
    }

    private fun parts(message: Message?) = message?.getOrderedParts(null).orEmpty().map { it as Part }

    /**
     * A part's type name is used before its element name, and only the local part goes to
     * dataTypeMapper, so an unmapped or missing name gives Any.
     */
    private fun type(part: Part) = dataTypeMapper.typeOf((part.typeName ?: part.elementName)?.localPart)
}
