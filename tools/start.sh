#!/usr/bin/env bash
# The start: builds, then runs MainActivity under Robolectric (its host here) with the stand-ins on loopback,
# prints the screen and acts on it from standard input (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
  ru.norvilio.norvilio.kassakafe.Start "$@"
