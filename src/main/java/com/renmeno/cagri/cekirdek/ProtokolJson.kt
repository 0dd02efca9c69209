package com.renmeno.cagri.cekirdek

import kotlinx.serialization.json.Json

/** Kasa ile gidip gelen her gövdenin ve kuyruktaki olayların JSON biçimi. */
val protokolJson = Json { ignoreUnknownKeys = true }
