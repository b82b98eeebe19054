package com.belvetec.ang.network

import com.google.gson.JsonElement

/** The API's `{code, msg, data}` envelope. */
data class ApiResponse(val code: Int, val msg: String?, val data: JsonElement? = null)
