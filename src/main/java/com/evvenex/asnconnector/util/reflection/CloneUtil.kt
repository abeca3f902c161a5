/*
 * Walks the object graph recursively, keeping an identity map from each source object to its copy,
 * so an object reached twice or through a cycle gets one single copy. For each object, copy first
 * makes a target by kind (new array, shallow clone, constructor-free instance or new container),
 * records it, refills array slots or container entries with copies, and then copies the fields
 * declared by each non-platform class up the hierarchy.
 */
package com.evvenex.asnconnector.util.reflection

import org.objenesis.ObjenesisStd
import java.lang.reflect.Modifier
import java.util.Date
import java.util.IdentityHashMap
import java.lang.reflect.Array as ReflectArray

/**
 * Deep copies by reflection, keeping each object's class. Transient fields stay empty in the copy;
 * platform objects other than collections, maps, arrays and dates are shared, not copied.
 */
object CloneUtil {
    private val objenesis = ObjenesisStd(true)

    @Suppress("UNCHECKED_CAST")
    fun <T> clone(source: T): T = copy(source, IdentityHashMap()) as T

    @Suppress("UNCHECKED_CAST")
    private fun copy(source: Any?, copies: IdentityHashMap<Any, Any>): Any? {
        // Strings, numbers, booleans, chars and enum constants come back as the same object.
        if (source == null || source is String || source is Number || source is Boolean || source is Char || source is Enum<*>) return source
        // An object met before, even one still being filled further up the recursion, yields the
        // copy already recorded; this is what ends cycles.
        copies[source]?.let { return it }
        val type = source.javaClass
        val container = source is Collection<*> || source is Map<*, *>
        val target: Any = when {
            type.isArray -> ReflectArray.newInstance(type.componentType, ReflectArray.getLength(source))
            // A cloneable collection, map or date starts as its own shallow clone, so its concrete
            // class and settings carry over; container entries are replaced below.
            source is Cloneable && (container || source is Date) -> type.getMethod("clone").invoke(source)
            // An application class gets an instance without running any constructor; its fields
            // are filled in the loop further down.
            !isPlatform(type) -> objenesis.newInstance(type)
            // A platform container that cannot be cloned gets its no-argument constructor or a
            // linked or array-based default; any other platform object is returned shared.
            container -> newContainer(type, source)
            else -> return source
        }
        // Recorded before filling, so references back to this source from inside its own contents
        // find this copy.
        copies[source] = target
        if (type.isArray) {
            for (i in 0 until ReflectArray.getLength(source)) ReflectArray.set(target, i, copy(ReflectArray.get(source, i), copies))
        } else if (container && (source is Cloneable || isPlatform(type))) {
            if (source is Map<*, *>) {
                (target as MutableMap<Any?, Any?>).clear()
                source.forEach { (key, value) -> target[copy(key, copies)] = copy(value, copies) }
            } else {
                (target as MutableCollection<Any?>).clear()
                (source as Collection<*>).forEach { target.add(copy(it, copies)) }
            }
        }
        var declaring: Class<*>? = type
        while (declaring != null && !isPlatform(declaring)) {
            for (field in declaring.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || Modifier.isTransient(field.modifiers)) continue
                field.isAccessible = true
                // Synthetic fields, such as a reference to an enclosing instance, keep the
                // source's value instead of a copy.
                field.set(target, if (field.isSynthetic) field.get(source) else copy(field.get(source), copies))
            }
            declaring = declaring.superclass
        }
        return target
    }

    private fun newContainer(type: Class<*>, source: Any): Any = try {
        type.getConstructor().newInstance()
    } catch (e: ReflectiveOperationException) {
        when (source) {
            is Map<*, *> -> LinkedHashMap<Any?, Any?>()
            is Set<*> -> LinkedHashSet<Any?>()
            else -> ArrayList<Any?>()
        }
    }

    private fun isPlatform(type: Class<*>) = type.name.run { startsWith("java.") || startsWith("javax.") || startsWith("android.") || startsWith("kotlin.") }
}
