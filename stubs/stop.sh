#!/usr/bin/env bash
# Stops the test stand-ins that stubs/start.sh started (by the process id in target/stubs/httpd.pid).
PIDFILE="$(cd "$(dirname "$0")/.." && pwd)/target/stubs/httpd.pid"
[ -f "$PIDFILE" ] || exit 0
PID="$(cat "$PIDFILE")"
kill "$PID" 2>/dev/null || true
for i in $(seq 50); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 0.1
done
rm -f "$PIDFILE"
