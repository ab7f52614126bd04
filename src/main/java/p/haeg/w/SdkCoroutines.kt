package p.haeg.w

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * The SDK's one scope: a failing job does not cancel the others.
 */
object SdkCoroutines {
    private val scope = CoroutineScope(SupervisorJob())

    fun scope(): CoroutineScope = scope
}
