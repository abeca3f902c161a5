package com.evvenex.asnconnector.util.reflection

import java.lang.reflect.Modifier

/**
 * Copies the source's state onto the target in place, so whoever holds the target sees the update:
 * primitive fields always, other fields when the source has a value (merged into the target's own
 * object of the same class); a collection or map target takes over the source's content.
 */
object MergeUtil {
    @Suppress("UNCHECKED_CAST")
    fun merge(target: Any, source: Any) {
        if (target is MutableCollection<*> && source is Collection<*>) {
            (target as MutableCollection<Any?>).run { clear(); addAll(source) }
            return
        }
        if (target is MutableMap<*, *> && source is Map<*, *>) {
            (target as MutableMap<Any?, Any?>).run { clear(); putAll(source) }
            return
        }
        var type: Class<*>? = source.javaClass
        while (type != null && !type.name.startsWith("java.")) {
            for (field in type.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || !field.declaringClass.isInstance(target)) continue
                field.isAccessible = true
                val value = field.get(source)
                val current = field.get(target)
                when {
                    field.type.isPrimitive -> field.set(target, value)
                    value == null -> {}
                    current != null && current.javaClass == value.javaClass && (value is Collection<*> || value is Map<*, *> || !(value is Enum<*> || value.javaClass.isArray || value.javaClass.name.startsWith("java."))) -> merge(current, value)
                    else -> field.set(target, value)
                }
            }
            type = type.superclass
        }
    }
}
