#!/usr/bin/env bash
# Brings up the stand-ins, as root: the Wi-Fi box (stubs/WiFiBox.java) in its own network
# namespace "wifibox", joined to this machine by a veth pair (here 10.30.54.1, the box 10.30.54.2),
# and the furigana service (stubs/FuriganaService.java) on 127.0.0.1:80. Safe to run again: it
# restarts both. Their output goes to target/wifibox.log and target/furigana.log.
# Usage: bash stubs/start.sh <class path of lucene-core, lucene-analysis-common and -kuromoji>
set -eu
cd "$(dirname "$0")/.."
mkdir -p target

ip netns list | grep -qw wifibox || ip netns add wifibox
ip link show wifibox0 >/dev/null 2>&1 || ip link add wifibox0 type veth peer name wifibox1 netns wifibox
ip addr replace 10.30.54.1/24 broadcast 10.30.54.255 dev wifibox0
ip link set wifibox0 up
ip -n wifibox addr replace 10.30.54.2/24 broadcast 10.30.54.255 dev wifibox1
ip -n wifibox link set wifibox1 up
ip -n wifibox link set lo up

ip netns pids wifibox | xargs -r kill
pkill -f 'stubs/FuriganaService.java' || true
sleep 0.5

setsid ip netns exec wifibox java stubs/WiFiBox.java </dev/null >target/wifibox.log 2>&1 &
setsid java -cp "$1" stubs/FuriganaService.java </dev/null >target/furigana.log 2>&1 &

for i in $(seq 120); do
  grep -q '^ready' target/wifibox.log && grep -q '^ready' target/furigana.log && exit 0
  sleep 0.5
done
echo "stubs/start.sh: a stand-in did not start" >&2
cat target/wifibox.log target/furigana.log >&2
exit 1
