/*
 * Runs initBaseUrlLocked on Dispatchers.IO, whose scope supplies that function's CoroutineScope
 * receiver.
 */
package com.belvetec.ang.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun initBaseUrlOnIo(
    excludedBase: String?,
    forceRefresh: Boolean
): String = withContext(Dispatchers.IO) { initBaseUrlLocked(excludedBase, forceRefresh) }
