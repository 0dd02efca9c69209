package com.renmeno.cagri

import android.content.Context

/**
 * The cast holds only while the manifest names CagriUygulamasi as the application class; otherwise
 * it throws ClassCastException.
 */
val Context.cagri: CagriUygulamasi get() = applicationContext as CagriUygulamasi
