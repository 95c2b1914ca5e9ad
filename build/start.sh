#!/usr/bin/env bash
# Starts the app's launcher activity under Robolectric, writes the screen to target/screen.png and
# prints the texts it shows. Extra arguments go to Maven (e.g. -Dstart.seconds=8).
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/test.sh -q -Dtest=AppStart -Dstart.png=target/screen.png "$@"
