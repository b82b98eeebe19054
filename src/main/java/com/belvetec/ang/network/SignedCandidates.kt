/*
 * Fetches candidate base URLs from one config source address through ApiClient.
 */
package com.belvetec.ang.network

internal suspend fun signedCandidates(address: String): List<String> = ApiClient.fetchSignedCandidates(address)
