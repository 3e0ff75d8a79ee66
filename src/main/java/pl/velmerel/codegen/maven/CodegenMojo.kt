/*
 * Runs code generation as a Maven goal by turning the plugin's XML configuration into configured
 * objects through reflection and handing them to a single Codegen. makeCodegen applies the scalar
 * settings first, then the dataTypeMapper and params elements, and only then builds generators,
 * because each generator copies the mapper and params when it is constructed. Each XML element is
 * matched to a target member by setProperty, which tries a class-typed argument, then a property,
 * then a member function, recursing into child elements. Text values are converted by declared
 * type in to, and TypeOfCode values are resolved against the most recently built generator.
 */
package pl.velmerel.codegen.maven

import java.io.File
import java.nio.charset.Charset
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.function.Consumer
import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import org.apache.maven.plugin.AbstractMojo
import org.apache.maven.plugins.annotations.LifecyclePhase
import org.apache.maven.plugins.annotations.Mojo
import org.apache.maven.plugins.annotations.Parameter
import org.codehaus.plexus.configuration.PlexusConfiguration
import pl.velmerel.codegen.Codegen
import pl.velmerel.codegen.FileGenerationParams
import pl.velmerel.codegen.GeneratorBuilder
import pl.velmerel.codegen.TypeOfCode
import pl.velmerel.model.oas.RestApi
import pl.velmerel.model.wsdl.WsdlApi

@Mojo(name = "generate", defaultPhase = LifecyclePhase.GENERATE_SOURCES)
class CodegenMojo : AbstractMojo() {

    /**
     * A null value falls back to the current directory in makeCodegen.
     */
    @Parameter(defaultValue = ".", required = true)
    var baseDir: File? = null

    @Parameter(defaultValue = "generatedFiles.yaml")
    var indexFile: File? = null

    @Parameter(defaultValue = "true", required = true)
    var forceMode: Boolean = true

    @Parameter(defaultValue = "false", required = true)
    var addLastGenerationTag: Boolean = false

    @Parameter(defaultValue = "true", required = true)
    var addLastUpdateTag: Boolean = true

    /**
     * The charset name and the two deprecated settings below are copied into FileGenerationParams
     * on every makeCodegen call.
     */
    @Parameter(defaultValue = "UTF-8", required = true)
    @Deprecated("Use FileGenerationParams.charset instead")
    var charset: String = "UTF-8"

    @Parameter(defaultValue = "false", required = true)
    @Deprecated("Use FileGenerationParams.overrideWhenDiffsOnlyInWhitespaces instead")
    var overrideWhenDiffsInWhitespacesOnly: Boolean = false

    @Parameter
    @Deprecated("Use FileGenerationParams.lineSeparator instead")
    var lineSeparator: String = System.lineSeparator()

    /**
     * The three XML trees below are read through reflection, not bound by Maven to typed fields.
     */
    @Parameter(name = "dataTypeMapper")
    var dataTypeMapper: PlexusConfiguration? = null

    @Parameter(name = "params")
    var params: PlexusConfiguration? = null

    @Parameter(name = "generators")
    var generators: PlexusConfiguration? = null

    /**
     * One instance per mojo; makeCodegen mutates and returns it, so each call adds its
     * configuration to the same object.
     */
    private val codegen: Codegen = Codegen()

    /**
     * Holds the last GeneratorBuilder created by toObject; toTypeOfCode reads it, and reading it
     * before any generator exists throws because it is lateinit.
     */
    private lateinit var currentGenerator: Any

    override fun execute() {
        log.info("[${getCurrentTime()}] Going to run code generation")
        makeCodegen().run()
        log.info("[${getCurrentTime()}] Code generation SUCCESS")
    }

    private fun getCurrentTime() = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME)

    fun makeCodegen(): Codegen {
        codegen.baseDir(baseDir ?: File("."))
            .indexFile(indexFile)
            .forceMode(forceMode)
            .addLastGenerationTag(addLastGenerationTag)
            .addLastUpdateTag(addLastUpdateTag)
        codegen.params.set<FileGenerationParams> {
            // The qualifier is needed because the receiver has properties with the same names;
            // without it each one would be assigned to itself.
            this.charset = Charset.forName(this@CodegenMojo.charset)
            this.overrideWhenDiffsOnlyInWhitespaces = overrideWhenDiffsInWhitespacesOnly
            this.lineSeparator = this@CodegenMojo.lineSeparator
        }
        dataTypeMapper?.let { setProperties(codegen.dataTypeMapper, it) }
        // Only children named params that carry a class attribute become objects, each built by
        // toObject and then stored with set.
        params?.let { toObjectList(it, "params") }?.forEach { codegen.params.set(it) }
        // Generators are built after the mapper and params are applied, so their copies include
        // those settings; configured objects that are not GeneratorBuilder are skipped.
        generators?.let { toObjectList(it, "generator") }?.forEach {
            if (it is GeneratorBuilder<*, *, *>) {
                // Reassigns the shared index after configuration, so generation uses the codegen's
                // index even if a child element set another.
                it.codeIndex = codegen.codeIndex
                codegen.generate(it.make())
                log.info(headline(it))
            }
        }
        return codegen
    }

    /**
     * Builds a log line such as "Builder: name", dropping the model part when reading the model
     * throws or yields null.
     */
    private fun headline(generator: GeneratorBuilder<*, *, *>): String {
        val modelName = try {
            generator.model.name
        } catch (e: Exception) {
            null
        }
        return generator.javaClass.simpleName + (modelName?.let { ": $it" } ?: "")
    }


    /**
     * Class.forName runs for every child that has a class attribute, before the element name is
     * checked; children without that attribute or with another name are dropped.
     */
    private fun toObjectList(cfg: PlexusConfiguration, elementName: String): List<Any> {
        return cfg.children.mapNotNull {
            val clazz = it.getAttribute("class")?.let { Class.forName(it) }
            if (it.name == elementName && clazz != null) toObject(it, clazz) else null
        }
    }

    /**
     * Needs a public or accessible no-argument constructor; a GeneratorBuilder gets copies of the
     * mapper and params, the shared index and init before its children are applied.
     */
    private fun toObject(cfg: PlexusConfiguration, clazz: Class<*>): Any {
        val result = clazz.getDeclaredConstructor().newInstance()
        if (result is GeneratorBuilder<*, *, *>) {
            currentGenerator = result
            result.dataTypeMapper = codegen.dataTypeMapper.copy()
            result.params = codegen.params.copy()
            result.codeIndex = codegen.codeIndex
            result.init()
        }
        return setProperties(result, cfg)
    }

    private fun setProperties(obj: Any, cfg: PlexusConfiguration): Any {
        cfg.children.forEach { setProperty(obj, it) }
        return obj
    }

    /**
     * Throws when none of the three strategies accepts the element, so an unknown XML child stops
     * the build.
     */
    private fun setProperty(obj: Any, cfg: PlexusConfiguration, name: String = cfg.name) {
        if (!setWithClassType(obj, cfg, name) &&
            !setByProperty(obj, cfg, name) &&
            !setByFunction(obj, cfg, name)
        )
            throw IllegalStateException("Can't handle ${cfg}")
    }

    /**
     * Handles only attribute-free elements; attributes are left to setWithClassType or
     * setByFunction.
     */
    private fun setByProperty(obj: Any, cfg: PlexusConfiguration, name: String): Boolean {
        if (cfg.attributeNames.isNotEmpty())
            return false
        // A dotted name such as "a.b.c" walks a and b, creating them if null, then sets c on the
        // result.
        if (name.contains(".")) {
            val path = name.split(".")
            setProperty(getNestedProperty(obj, path.dropLast(1)), cfg, path.last())
            return true
        } else {
            val prop: KProperty1<*, *>? = getProperty(obj, name)
            // A throwing getter is treated as an unset value.
            val oldVal = try {
                prop?.getter?.call(obj)
            } catch (e: Exception) {
                null
            }
            if (prop is KMutableProperty<*>) {
                // Text is converted to the property type; with no usable value and an empty
                // property, a new instance of the property's class is built from the children.
                val value = cfg.value?.let { to(it, prop.returnType) }
                    ?: if (oldVal == null) toObject(cfg, prop.getJavaClass()) else null
                if (value != null) {
                    prop.setter.call(obj, value)
                    return true
                }
            }
            // With an existing value, the element's children configure that object in place
            // instead of replacing it.
            if (oldVal != null) {
                setProperties(oldVal, cfg)
                return true
            }
            return false
        }
    }

    /**
     * Takes the first member property with that name and opens it for reflective access even when
     * private.
     */
    private fun getProperty(obj: Any, name: String): KProperty1<*, *>? {
        val prop: KProperty1<*, *>? = obj::class.memberProperties.firstOrNull { it.name == name }
        prop?.isAccessible = true
        return prop
    }

    private fun getNestedProperty(obj: Any, path: List<String>): Any {
        var element: Any = obj
        path.forEach { p ->
            val prop: KProperty1<*, *> = requireNotNull(getProperty(element, p))
            // A null step is filled with a new instance of the property's class and stored back,
            // which requires a mutable property and a no-argument constructor.
            element = prop.getter.call(element) ?: run {
                val newVal: Any = (prop as KMutableProperty<*>).getJavaClass().getDeclaredConstructor().newInstance()
                prop.setter.call(element, newVal)
                newVal
            }
        }
        return element
    }

    private fun setWithClassType(obj: Any, cfg: PlexusConfiguration, name: String): Boolean {
        // Applies only when "class" is the sole attribute: the element becomes a new instance of
        // that class, passed to a one-argument member named name or setName that takes it.
        if (cfg.attributeNames.size == 1 && cfg.attributeNames[0] == "class") {
            val funNames = listOf(name, "set" + upperFirstChar(name))
            val clazz = Class.forName(cfg.getAttribute("class"))
            val valObj = toObject(cfg, clazz)
            // Stops at the first matching function, so with several matching overloads only one is
            // called.
            val success = obj::class.memberFunctions.any { f ->
                if (f.name in funNames && f.parameters.size == 2 && (f.parameters[1].type.classifier as? KClass<*>)?.isInstance(valObj) == true) {
                    f.call(obj, valObj)
                    true
                } else false
            }
            return when {
                success -> true
                // An interceptor that is a Consumer is run once on the target object instead of
                // being stored.
                name == "interceptor" && valObj is Consumer<*> -> {
                    (valObj as Consumer<Any>).accept(obj)
                    true
                }

                else -> false
            }
        }
        return false
    }

    private fun setByFunction(obj: Any, cfg: PlexusConfiguration, name: String): Boolean {
        val funNames = listOf(name, "set" + upperFirstChar(name))
        // Arguments are the attribute values in attribute order followed by the element text,
        // nulls dropped; for example a="1" with text x gives ["1","x"].
        val params = (cfg.attributeNames.map { cfg.getAttribute(it) } + cfg.value).filterNotNull()
        // The functions of a lazy wrapper's value are called on that value.
        val target = if (obj is Lazy<*>) obj.value!! else obj
        target::class.memberFunctions.forEach { f ->
            if (f.name in funNames && f.parameters.size - 1 == params.size) {
                val success = try {
                    // Any exception, from conversion, the call or configuring the returned
                    // object's children, marks this overload as failed and the loop moves on.
                    val fixedParams = params.mapIndexed { idx, v -> to(v, f.parameters[idx + 1].type) }.toMutableList()
                    fixedParams.add(0, target)
                    f.call(*fixedParams.toTypedArray())?.let { o ->
                        cfg.children.forEach { setProperty(o, it) }
                    }
                    true
                } catch (e: Exception) {
                    false
                }
                if (success)
                    return true
            }
        }
        return false
    }

    /**
     * Types not listed resolve to a static field named by the text, which covers enum constants;
     * an unknown name yields null.
     */
    private fun to(str: String, type: KType): Any? {
        val classifier = type.classifier
        return when (classifier) {
            String::class -> str
            // Only "true", ignoring case, gives true; any other text gives false.
            Boolean::class -> str.toBoolean()
            Int::class -> str.toInt()
            Charset::class -> Charset.forName(str)
            WsdlApi::class -> WsdlApi.of(str)
            // The text is a file path whose whole content is parsed; a missing file throws.
            RestApi::class -> RestApi.of(File(str).readText())
            TypeOfCode::class -> toTypeOfCode(str)
            else -> toConstVal(str, classifier)
        }
    }

    /**
     * Looks up the text as a static field on the class of the current generator's toc value,
     * throwing if toc is absent or the field is missing.
     */
    private fun toTypeOfCode(str: String): Any {
        val property: KProperty1<*, *> = requireNotNull(getProperty(currentGenerator, "toc"))
        val tocContainer = property.getter.call(currentGenerator)!!
        return tocContainer::class.staticField(str)!!
    }

    private fun toConstVal(str: String, classifier: KClassifier?): Any? {
        return when (classifier) {
            is KClass<*> -> classifier.staticField(str)
            else -> null
        }
    }

    /**
     * Any failure, including a missing field or an instance field read with a null receiver,
     * returns null.
     */
    private fun KClass<*>.staticField(fieldName: String): Any? =
        try {
            with(java.getDeclaredField(fieldName)) {
                isAccessible = true
                get(null)
            }
        } catch (e: Exception) {
            null
        }

    /**
     * Throws ClassCastException when the property's type classifier is not a class, such as a type
     * parameter.
     */
    private fun KMutableProperty<*>.getJavaClass(): Class<*> = (returnType.classifier as KClass<*>).java


    /**
     * Turns "charset" into "Charset" for the setter name; an empty string is returned unchanged.
     */
    private fun upperFirstChar(str: String): String =
        if (str.isNotEmpty()) {
            val first = str.first()
            (if (first.isLowerCase()) first.titlecase(Locale.ROOT) else first.toString()) + str.substring(1)
        } else str


}
