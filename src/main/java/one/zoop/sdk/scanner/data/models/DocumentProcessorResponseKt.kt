@file:JvmName("DocumentProcessorResponseKt")

package one.zoop.sdk.scanner.data.models

import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties

// Maps each property name to its value, converting nested data-class values into maps as well.
@Suppress("UNCHECKED_CAST")
fun <T : Any> toMap(obj: T): Map<String, Any?> {
    // Recursion only descends into data-class values; lists, maps and other objects are stored
    // as-is, and null values stay null.
    return (obj::class as KClass<T>).memberProperties.associate { prop ->
        prop.name to prop.get(obj)?.let { value ->
            if (value::class.isData) toMap(value) else value
        }
    }
}
