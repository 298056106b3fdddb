#!/bin/sh
# Starts the stand-in proxy (stubs/velocity) in the folder given (run/ by default) with the freshly
# built plugin jar in its plugins/ folder. Host names resolve through stubs/hosts, and the stand-in
# services' certificate is trusted, so the plugin reaches stubs/services when they run.
set -e
repo=$(cd "$(dirname "$0")/.." && pwd)
folder=${1:-run}
mkdir -p "$folder/plugins"
cp "$repo"/target/ssproxy-*.jar "$folder/plugins/"
cd "$folder"
exec java -Djdk.net.hosts.file="$repo/stubs/hosts" \
    -Djavax.net.ssl.trustStore="$repo/stubs/services/target/standin.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -jar "$repo/stubs/velocity/target/proxy.jar"
