#!/usr/bin/env bash
# Starts the app: the server stand-in on 127.0.0.1, then LauncherActivity under Robolectric (see src/test/kotlin/start/AppStart.kt).
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/install-deps.sh
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
