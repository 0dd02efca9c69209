/*
 * Serializable generic envelope pairing an ok flag with optional data or an ApiHatasi error.
 */
package com.renmeno.cagri.cekirdek

import kotlinx.serialization.Serializable

@Serializable
data class Zarf<T>(
    val ok: Boolean,
    val data: T? = null,
    val error: ApiHatasi? = null,
)
