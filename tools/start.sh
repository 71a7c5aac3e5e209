#!/usr/bin/env bash
# The start: runs the app (JalrimexApp + MainActivity) in Robolectric, the host here (stubs/AppStart.kt).
# usage: tools/start.sh [--music DIR] [--lyrics DIR] [--covers DIR] [--mic WAV] [--uri jalrimex://join?...]
#                       [--shot FILE.png] [STEP ...]
# STEP: tap:TEXT[@N] | type:LABEL=TEXT | toggle:N | slide:N=VALUE | back | wait:SECONDS | pick:FOLDER-UNDER-STORAGE|/ABS/FILE | server:stop|start
# NO_BUILD=1 skips the build (e.g. for a second start running beside the first).
set -euo pipefail
cd "$(dirname "$0")/.."
props=(); steps=""
while [ $# -gt 0 ]; do
  case "$1" in
    --music|--lyrics|--covers|--mic|--uri|--shot)
      v=$2; case "${1#--}" in uri) ;; *) v=$(realpath -m "$v");; esac
      props+=("-Dstart.${1#--}=$v"); shift 2;;
    *) steps+="$1"$'\x1f'; shift;;
  esac
done
if [ -z "${NO_BUILD:-}" ]; then
  mvn -B -q test-compile
  mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test > /dev/null
fi
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  "${props[@]}" "-Dstart.steps=$steps" -cp "target/test-classes:target/classes:$(cat target/cp.txt)" \
  org.junit.runner.JUnitCore ru.jalrimex.stubs.AppStart
