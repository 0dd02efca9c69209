#!/usr/bin/env bash
# Starts and stops the till stand-in (kasa.py) in a network namespace of its own, reached from this
# machine over a veth pair at $KASA_ADRES (a private IPv4, default 10.218.0.2) port 5180.
#   stubs/kasa.sh baslat | durdur | ile KOMUT...   (ile: runs KOMUT with the stand-in up)
set -euo pipefail
adres=${KASA_ADRES:-10.218.0.2}
ag=${adres%.*}
case "${1:-}" in
  baslat)
    ip netns add kasa
    ip link add kasa0 type veth peer name kasa1
    ip link set kasa1 netns kasa
    ip addr add "$ag.1/24" dev kasa0
    ip link set kasa0 up
    ip netns exec kasa ip addr add "$adres/24" dev kasa1
    ip netns exec kasa ip link set kasa1 up
    ip netns exec kasa ip link set lo up
    ip netns exec kasa python3 "$(dirname "$0")/kasa.py" sun "$adres" 5180 > /tmp/kasa.log 2>&1 &
    echo $! > /tmp/kasa.pid
    for _ in $(seq 50); do
      python3 "$(dirname "$0")/kasa.py" gelen > /dev/null 2>&1 && exit 0
      sleep 0.2
    done
    echo "kasa başlamadı" >&2; exit 1 ;;
  durdur)
    [ -f /tmp/kasa.pid ] && kill "$(cat /tmp/kasa.pid)" 2>/dev/null || true
    ip netns del kasa 2>/dev/null || true ;;
  ile)
    shift
    "$0" durdur
    "$0" baslat
    trap '"$0" durdur' EXIT
    "$@" ;;
  *) echo "kullanım: $0 baslat|durdur|ile KOMUT..." >&2; exit 2 ;;
esac
