/*
 * Holds one settings object per class. The block form of set creates a missing object through its
 * no-argument constructor. copy makes a new map that holds the same setting objects.
 */
package pl.velmerel.codegen

/**
 * Settings kept by their class.
 */
class Params(val settings: MutableMap<Class<*>, Any> = mutableMapOf()) {

    inline fun <reified T : Any> set(block: T.() -> Unit) {
        settings.getOrPut(T::class.java) { T::class.java.getDeclaredConstructor().newInstance() }.let { (it as T).block() }
    }

    fun set(value: Any) {
        settings[value.javaClass] = value
    }

    inline fun <reified T : Any> get(): T = settings[T::class.java] as T

    fun copy() = Params(settings.toMutableMap())
}
