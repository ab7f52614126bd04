/*
 * Holds either a success value or a Failure carrying a UANFailureReason in one private field.
 * Instances can only be made through success and failure in the companion, and the field's type
 * decides which case applies.
 */
package com.mibefen.sdk.engine.features.uan

import androidx.annotation.Keep
import java.io.Serializable

@Keep
@JvmInline
value class UANResult<out T> private constructor(private val value: Any?) : Serializable {

    /**
     * Any value that is not a Failure counts as success, including null.
     */
    val isSuccess: Boolean
        get() = value !is Failure

    val isFailure: Boolean
        get() = value is Failure

    /**
     * Also returns null for success(null), so a null result alone does not tell the two cases
     * apart.
     */
    @Suppress("UNCHECKED_CAST")
    fun getOrNull(): T? = if (isFailure) null else value as T

    fun uanReasonOrNull(): UANFailureReason? = (value as? Failure)?.reason

    override fun toString(): String {
        return when (value) {
            is Failure -> value.toString()
            else -> "Success($value)"
        }
    }

    class Failure(@JvmField val reason: UANFailureReason) : Serializable {
        /**
         * Equality and hashCode both depend only on the reason, so two failures with the same
         * reason are equal.
         */
        override fun equals(other: Any?): Boolean {
            return other is Failure && reason == other.reason
        }

        override fun hashCode(): Int {
            return reason.hashCode()
        }

        override fun toString(): String {
            return "Failure($reason)"
        }
    }

    companion object {
        fun <T> success(value: T) = UANResult<T>(value)
        fun <T> failure(reason: UANFailureReason) = UANResult<T>(Failure(reason))
    }
}
