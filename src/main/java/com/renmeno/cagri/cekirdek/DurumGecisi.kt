package com.renmeno.cagri.cekirdek

object DurumGecisi {

    private val ACILMADI_DIZISI = listOf(CagriDurumu.BOSTA, CagriDurumu.CALIYOR, CagriDurumu.BOSTA)
    private val CEVAPLANDI_DIZISI = listOf(
        CagriDurumu.BOSTA, CagriDurumu.CALIYOR, CagriDurumu.ACIK, CagriDurumu.BOSTA,
    )

    /**
     * Durum dizisini sonuca çevirir (art arda tekrarlanan durumlar teke indirilir; dizi CALIYOR ile
     * başlıyorsa önüne BOSTA eklenir):
     * - CEVAPLANDI: BOSTA→CALIYOR→ACIK→BOSTA.
     * - ACILMADI: BOSTA→CALIYOR→BOSTA.
     * - Diğer tüm örüntüler BELIRSIZ.
     */
    fun geciciSonuc(dizi: List<CagriDurumu>): GeciciSonuc {
        // Collapses runs of equal states, e.g. [CALIYOR, CALIYOR, ACIK] becomes [CALIYOR, ACIK];
        // empty input stays empty and ends as BELIRSIZ.
        val sikiscik = dizi.fold(mutableListOf<CagriDurumu>()) { acc, d ->
            if (acc.lastOrNull() != d) acc.add(d)
            acc
        }
        val normalize = if (sikiscik.firstOrNull() == CagriDurumu.CALIYOR) {
            listOf(CagriDurumu.BOSTA) + sikiscik
        } else {
            sikiscik
        }
        return when (normalize) {
            CEVAPLANDI_DIZISI -> GeciciSonuc.CEVAPLANDI
            ACILMADI_DIZISI -> GeciciSonuc.ACILMADI
            else -> GeciciSonuc.BELIRSIZ
        }
    }

    /**
     * [cagriAnMs] anındaki çağrı penceresini çıkarır: bu ana kadarki son durum + sonrasındaki
     * değişimler; CALIYOR görüldükten sonraki ilk BOSTA'da durur.
     */
    fun pencere(kayitlar: List<DurumKaydi>, cagriAnMs: Long): List<CagriDurumu> {
        val sirali = kayitlar.sortedBy { it.zamanMs }
        // If no record is at or before the moment, the window starts with the first later change.
        val baz = sirali.lastOrNull { it.zamanMs <= cagriAnMs }
        val sonuc = mutableListOf<CagriDurumu>()
        var caliyorGoruldu = false
        if (baz != null) {
            sonuc.add(baz.durum)
            if (baz.durum == CagriDurumu.CALIYOR) caliyorGoruldu = true
        }
        for (kayit in sirali) {
            if (kayit.zamanMs <= cagriAnMs) continue
            sonuc.add(kayit.durum)
            if (kayit.durum == CagriDurumu.CALIYOR) caliyorGoruldu = true
            // Checked after adding, so the closing BOSTA stays in the window; a BOSTA before any
            // CALIYOR does not stop it.
            if (caliyorGoruldu && kayit.durum == CagriDurumu.BOSTA) break
        }
        return sonuc
    }
}
