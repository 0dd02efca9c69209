/*
 * Plain three-constant enum with no serialization annotations or attached data.
 */
package com.renmeno.cagri.cekirdek

public enum class GeciciSonuc { CEVAPLANDI, ACILMADI, BELIRSIZ }
