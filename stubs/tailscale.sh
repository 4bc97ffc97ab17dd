#!/bin/sh
# Stand-in for Tailscale on these machines: a network namespace whose loopback carries the phone's
# overlay address (100.64.0.0/10), so the dashboard binds and answers there and nothing leaves the
# machine. Phone.java reports that address to the app as the active VPN network.
# Usage (root): sh stubs/tailscale.sh [address]   then run the app or tests with
#   ip netns exec stag mvn -o ... -Dstag.tailscale=<address>
set -e
ADDRESS=${1:-100.100.7.7}
ip netns del stag 2>/dev/null || true
ip netns add stag
ip -n stag link set lo up
ip -n stag addr add "$ADDRESS/32" dev lo
