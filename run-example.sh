#!/bin/sh
# Starts the example host and client: ./run-example.sh USER PASSWORD FILE
# Builds the classes, makes a throw-away keystore under target/ when there is none, and runs
# com.ti.education.shiny.example.ShinyExample in a loopback-only network namespace.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
ks=target/example-keystore
if [ ! -f $ks/shiny.jks ]; then
  mkdir -p $ks
  keytool -genkeypair -keystore $ks/shiny.jks -storetype JKS -storepass changeit -keypass changeit \
    -alias shiny -keyalg RSA -dname CN=localhost -validity 365
fi
exec netns/bin/java --add-opens java.base/java.lang=ALL-UNNAMED -Djava.net.preferIPv4Stack=true \
  -cp "target/classes:target/test-classes:$(cat target/classpath.txt)" \
  com.ti.education.shiny.example.ShinyExample $ks "$@"
