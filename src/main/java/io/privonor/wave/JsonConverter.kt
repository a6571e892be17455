/*
 * Holds the SDK's single Moshi instance and converts objects to and from JSON strings with it. The
 * instance knows the @Serializable models (through their <Class>JsonAdapter classes), the
 * FullscreenAd subtypes keyed by "viewType", ByteString and Date values and the Wire messages.
 * fromJson returns null for input it cannot read instead of throwing.
 */
package io.privonor.wave

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.wire.WireJsonAdapterFactory
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.utils.moshi.ByteStringJsonAdapter
import io.privonor.wave.utils.moshi.DateJsonAdapter
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class JsonConverter {

    val moshi: Moshi = Moshi.Builder()
        .add(SerializableAdapterFactory)
        .add(FullscreenAd.ViewTypeRegistry.viewTypePolymorphicFactory())
        .add(ByteStringJsonAdapter())
        .add(DateJsonAdapter())
        .add(WireJsonAdapterFactory())
        .build()

    fun <T> fromJson(clazz: Class<T>, json: String): T? {
        return try {
            moshi.adapter(clazz).fromJson(json)
        } catch (e: Exception) {
            null
        }
    }

    fun <T> toJson(clazz: Class<T>, value: T): String {
        return moshi.adapter(clazz).toJson(value)
    }

    /**
     * Builds the adapter class named after a @Serializable class: with (Moshi, Type[]) for a
     * parameterized type such as OrientationAwareValue<T>, otherwise with (Moshi). A marked class
     * without an adapter class is an error, not a fallback to reflection.
     */
    private object SerializableAdapterFactory : JsonAdapter.Factory {
        override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
            if (annotations.isNotEmpty()) return null
            val raw = Types.getRawType(type)
            if (!raw.isAnnotationPresent(Serializable::class.java)) return null
            val adapterClass = Class.forName(Types.generatedJsonAdapterName(raw.name), true, raw.classLoader)
            val adapter = if (type is ParameterizedType) {
                adapterClass.getDeclaredConstructor(Moshi::class.java, Array<Type>::class.java)
                    .apply { isAccessible = true }
                    .newInstance(moshi, type.actualTypeArguments)
            } else {
                adapterClass.getDeclaredConstructor(Moshi::class.java)
                    .apply { isAccessible = true }
                    .newInstance(moshi)
            }
            return (adapter as JsonAdapter<*>).nullSafe()
        }
    }
}
