/*
 * Defines an rd protocol extension with three calls, references, nativeReferences and
 * controllerReads, each sending one string and getting one string back asynchronously. The calls
 * are built as fields and then added as bindable children in init, so they bind together with the
 * extension when it is attached to a protocol.
 */
package com.valdano.nool

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall

/**
 * Rider protocol extension exposing async string-to-string calls for Nool reference queries.
 */
class NoolNativeReferencesModel : RdExtBase() {
    companion object : ISerializersOwner {
        /**
         * Nothing is registered because every call uses the framework's built-in string
         * marshallers and no custom types are passed.
         */
        override fun registerSerializersCore(serializers: ISerializers) {}
    }

    override val serializersOwner: ISerializersOwner
        get() = NoolNativeReferencesModel

    override val serializationHash: Long
        get() = 46237185L

    val references: RdCall<String, String> =
        RdCall(FrameworkMarshallers.String, FrameworkMarshallers.String).apply { async = true }
    val nativeReferences: RdCall<String, String> =
        RdCall(FrameworkMarshallers.String, FrameworkMarshallers.String).apply { async = true }
    val controllerReads: RdCall<String, String> =
        RdCall(FrameworkMarshallers.String, FrameworkMarshallers.String).apply { async = true }

    init {
        bindableChildren.add("references" to references)
        bindableChildren.add("nativeReferences" to nativeReferences)
        bindableChildren.add("controllerReads" to controllerReads)
    }
}
