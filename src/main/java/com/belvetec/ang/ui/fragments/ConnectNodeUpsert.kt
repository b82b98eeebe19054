/*
 * Writes the home node through the fragment while holding the ApiStorage lock, but only if the
 * stored token still equals accountToken.
 */
package com.belvetec.ang.ui.fragments

import com.belvetec.ang.network.ApiStorage

internal class ConnectNodeUpsert(
    private val accountToken: String?,
    private val fragment: HomeFragment,
    private val data: HomeFragment.ConnectNodeData?
) {
    suspend operator fun invoke(): String? = synchronized(ApiStorage) {
        if (ApiStorage.token != accountToken) return@synchronized null
        // A null or blank name falls back to the default node name.
        val nodeName = ApiStorage.nodeName?.ifBlank { "Home节点" } ?: "Home节点"
        fragment.upsertSingleNode(nodeName, data!!)
    }
}
