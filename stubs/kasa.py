#!/usr/bin/env python3
"""Stand-in for the shop's till (kasa), which this machine can't have: the five device calls of the
app's KasaIstemcisi (envelope {ok, data, error{code, message}}, Bearer tokens, 401 for an unknown or
revoked token) and the till's own side under /kasa/ (issue a pairing code with its QR text, queue a
call-back command, revoke a device, show what came in). kasa.sh runs it inside a network namespace.

  kasa.py sun ADRES PORT          serve
  kasa.py kod                     issue a pairing code, print it and the QR text
  kasa.py komut NUMARA SANIYE     queue a call-back command valid for SANIYE seconds
  kasa.py iptal                   revoke the last paired device
  kasa.py gelen                   print the events, heartbeats and command results received
The admin commands reach the server at $KASA_ADRES (default 10.218.0.2) port 5180.
"""
import json, os, re, secrets, sys, threading, time, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

kilit = threading.Condition()
kodlar, cihazlar, komutlar = set(), {}, {}   # kod; jeton -> cihaz; cihazId -> [komut]
gelen = {"olaylar": [], "nabizlar": [], "komutSonuclari": []}
son_cihaz = None


def simdi():
    return int(time.time() * 1000)


class Kasa(BaseHTTPRequestHandler):
    def cevap(self, kod, govde):
        veri = json.dumps(govde).encode()
        self.send_response(kod)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(veri)))
        self.end_headers()
        self.wfile.write(veri)

    def tamam(self, data):
        self.cevap(200, {"ok": True, "data": data})

    def hata(self, kod, code, message):
        self.cevap(kod, {"ok": False, "error": {"code": code, "message": message}})

    def govde(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")

    def cihaz(self):
        jeton = self.headers.get("Authorization", "").removeprefix("Bearer ")
        c = cihazlar.get(jeton)
        if c is None or c["iptal"]:
            self.hata(401, "yetkisiz", "Cihaz tanınmıyor.")
            return None
        return c

    def do_GET(self):
        yol, _, sorgu = self.path.partition("?")
        if yol == "/kasa/gelen":
            with kilit:
                return self.cevap(200, gelen)
        if yol != "/api/arama-cihaz/komut":
            return self.hata(404, "yok", "Böyle bir yol yok.")
        c = self.cihaz()
        if c is None:
            return
        bekle = int(dict(p.split("=", 1) for p in sorgu.split("&") if "=" in p).get("bekle", "0"))
        with kilit:
            sira = komutlar.setdefault(c["cihazId"], [])
            kilit.wait_for(lambda: sira or c["iptal"], timeout=bekle)
            komut = sira.pop(0) if sira else None
        self.tamam({"komut": komut, "sunucuSaati": simdi()})

    def do_POST(self):
        global son_cihaz
        yol, g = self.path, self.govde()
        if yol == "/kasa/kod":
            with kilit:
                kod = f"{secrets.randbelow(10**6):06d}"
                kodlar.add(kod)
            adres = f"{self.server.server_address[0]}:{self.server.server_address[1]}"
            return self.cevap(200, {"kod": kod, "qr": f"ctrcagri://esles?a={adres}&k={kod}"})
        if yol == "/kasa/komut":
            with kilit:
                komut = {"id": secrets.token_hex(8), "numara": g["numara"],
                         "gecerlilikAt": simdi() + int(g.get("gecerlilikSn", 60)) * 1000}
                komutlar.setdefault(g.get("cihazId", son_cihaz), []).append(komut)
                kilit.notify_all()
            return self.cevap(200, komut)
        if yol == "/kasa/iptal":
            with kilit:
                for c in cihazlar.values():
                    if c["cihazId"] == g.get("cihazId", son_cihaz):
                        c["iptal"] = True
                kilit.notify_all()
            return self.cevap(200, {})
        if yol == "/api/arama-cihaz/esles":
            with kilit:
                if g.get("kod") not in kodlar:
                    return self.hata(400, "kod-gecersiz", "Eşleştirme kodu geçersiz ya da kullanılmış.")
                kodlar.discard(g["kod"])
                son_cihaz, jeton = secrets.token_hex(8), secrets.token_urlsafe(32)
                cihazlar[jeton] = {"cihazId": son_cihaz, "ad": g.get("cihazAdi"), "iptal": False}
            return self.tamam({"cihazId": son_cihaz, "jeton": jeton, "subeAdi": "Merkez Şube",
                               "protokolSurumu": 1, "sunucuSaati": simdi()})
        c = self.cihaz()
        if c is None:
            return
        if yol == "/api/arama-cihaz/olay":
            kabul, red = [], []
            with kilit:
                for o in g["olaylar"]:
                    if o["tur"] == "sonuc" and o.get("sonuc") is None:
                        red.append({"olayId": o["olayId"], "sebep": "Sonuç olayında sonuç yok."})
                        continue
                    if o["olayId"] not in {x["olayId"] for x in gelen["olaylar"]}:
                        gelen["olaylar"].append(dict(o, cihazId=c["cihazId"]))
                    kabul.append(o["olayId"])
            return self.tamam({"kabul": kabul, "red": red})
        if yol == "/api/arama-cihaz/nabiz":
            with kilit:
                gelen["nabizlar"].append(dict(g, cihazId=c["cihazId"]))
            return self.tamam({"sunucuSaati": simdi()})
        m = re.fullmatch(r"/api/arama-cihaz/komut/([^/]+)/sonuc", yol)
        if m:
            with kilit:
                gelen["komutSonuclari"].append(dict(g, komutId=m.group(1)))
            return self.tamam({})
        self.hata(404, "yok", "Böyle bir yol yok.")

    def log_message(self, *a):
        pass


def yonet(yol, govde=None):
    adres = f"http://{os.environ.get('KASA_ADRES', '10.218.0.2')}:5180{yol}"
    istek = urllib.request.Request(adres, data=None if govde is None else json.dumps(govde).encode())
    return json.load(urllib.request.urlopen(istek, timeout=5))


if __name__ == "__main__":
    emir, *arg = sys.argv[1:] or ["?"]
    if emir == "sun":
        ThreadingHTTPServer((arg[0], int(arg[1])), Kasa).serve_forever()
    elif emir == "kod":
        k = yonet("/kasa/kod", {})
        print(f"kod {k['kod']}\nqr  {k['qr']}")
    elif emir == "komut":
        print(json.dumps(yonet("/kasa/komut", {"numara": arg[0], "gecerlilikSn": int(arg[1])})))
    elif emir == "iptal":
        yonet("/kasa/iptal", {})
    elif emir == "gelen":
        print(json.dumps(yonet("/kasa/gelen"), ensure_ascii=False, indent=1))
    else:
        sys.exit(__doc__)
