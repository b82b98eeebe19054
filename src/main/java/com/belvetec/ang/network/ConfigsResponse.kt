package com.belvetec.ang.network

/** The config source's body: encoded API base URLs (see ApiClient.decodeUrl). */
data class ConfigsResponse(val base_url: List<String>?)
