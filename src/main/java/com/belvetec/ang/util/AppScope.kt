/*
 * One process-wide IO scope; its SupervisorJob keeps a failed child from cancelling the others.
 */
package com.belvetec.ang.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Application-lifetime scope for work that outlives a screen. */
object AppScope {
    val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
