// Stand-in: the shrunk build's name for the cause of kotlinx.coroutines 1.4.3's CompletedExceptionally,
// seen from package kotlinx.coroutines.e2.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.e2

import kotlinx.coroutines.r

internal val r.b: Throwable get() = cause
