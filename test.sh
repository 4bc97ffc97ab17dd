#!/bin/sh
# Builds the app and runs every test. The dashboard is served over the Tailscale stand-in, so the
# tests run inside its network namespace (stubs/tailscale.sh, needs root), where Maven works
# offline: the first command builds, fetches all the build needs and opens the app once.
set -e
cd "$(dirname "$0")"
mvn -B -q --no-transfer-progress test -Dtest=Start
sh stubs/tailscale.sh
ip netns exec stag mvn -B -o --no-transfer-progress test "$@"
