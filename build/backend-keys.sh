#!/usr/bin/env bash
# Makes the backend stand-in's self-signed certificate for the app's server names, and a trust store
# holding it that the test JVM uses (see surefire's argLine in pom.xml).
set -euo pipefail
d="$(dirname "$0")/../target/backend"
[ -f "$d/truststore.p12" ] && exit 0
mkdir -p "$d"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=appbackend.example \
  -ext SAN=dns:appbackend.example,dns:recipes.example,dns:api.example,dns:appmedia.example \
  -keystore "$d/keystore.p12" -storetype PKCS12 -storepass changeit -noprompt
keytool -exportcert -alias backend -keystore "$d/keystore.p12" -storepass changeit -file "$d/backend.cer"
keytool -importcert -alias backend -file "$d/backend.cer" -keystore "$d/truststore.p12" -storetype PKCS12 -storepass changeit -noprompt
