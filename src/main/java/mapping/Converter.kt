/*
 * Sealed base whose subclasses turn a described value into a converted result.
 */
package mapping

import types.TypeDescriptor
import values.ConvertedValue

sealed class Converter {
    abstract fun convert(descriptor: TypeDescriptor, value: Any?): ConvertedValue
}
