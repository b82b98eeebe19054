package com.belvetec.ang.ui.hj

import com.belvetec.ang.network.ApiStorage

/** Upserts the node only while the given account token is still the current one. */
private suspend fun NodeListActivity.connectAndSwitchGuid(
    accountToken: String?,
    item: NodeItem,
    data: NodeListActivity.ConnectNodeData?
) = synchronized(ApiStorage) {
    // A token change since the caller read it means another account is active, so no node is
    // written.
    if (ApiStorage.getToken() != accountToken) return@synchronized null
    upsertSingleNode(item.name, data!!)
}
