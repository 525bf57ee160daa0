#!/usr/bin/env bash
# Starts the test stand-ins (WebDAV cloud and licence refusal, stubs/httpd.conf) in target/stubs; optional argument: a folder whose files go into the cloud folder "Projekte".
set -euo pipefail
STUBS="$(cd "$(dirname "$0")" && pwd)"
RUN="$(dirname "$STUBS")/target/stubs"
bash "$STUBS/stop.sh"
rm -rf "$RUN"
mkdir -p "$RUN/www" "$RUN/lock" "$RUN/dav/Projekte"
if [ -n "${1:-}" ]; then
    cp -r "$1"/. "$RUN/dav/Projekte/"
fi
# Self-signed certificate for both hosts, and the Java trust store that holds it.
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
    -addext "subjectAltName=DNS:localhost,DNS:license.example,IP:127.0.0.1" \
    -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias stubs -file "$RUN/cert.pem" -keystore "$RUN/truststore.jks" \
    -storetype JKS -storepass changeit >/dev/null 2>&1
# The cloud account: user tester, password secret.
htpasswd -bc "$RUN/htpasswd" tester secret 2>/dev/null
chmod 644 "$RUN/htpasswd"
if [ "$(id -u)" = 0 ]; then
    chown -R www-data:www-data "$RUN/dav" "$RUN/lock"
fi
/usr/sbin/apache2 -f "$STUBS/httpd.conf" -C "Define RUN $RUN" -k start
echo "stand-ins up: https://localhost:8443/dav/ (tester/secret), https://license.example/dorrilio (refuses)"
