#!/usr/bin/env bash
# Starts and stops the plain stand-in for the places/directions web services, for running and
# testing the app here (stubs/java/stubs/WebServices.java over stubs/places.json).
# Run from the project root, after the build has written target/classes and target/classpath.txt:
#   bash stubs/server.sh start    # makes target/stubs/server.p12 and truststore.p12 when missing
#   bash stubs/server.sh stop
# The server exits on its own when the process that ran "start" ends ($PPID).
# The port is 443 unless STUBS_PORT says otherwise.
set -euo pipefail

dir=target/stubs
pidfile=$dir/server.pid
port=${STUBS_PORT:-443}
pass=changeit
names=(places-api.example places-proxy.example maps.googleapis.com)

stop_server() {
    if [[ -f $pidfile ]]; then
        local pid
        pid=$(cat "$pidfile")
        # Only a process that is still this server is ended.
        if [[ -n $pid ]] && kill -0 "$pid" 2>/dev/null \
                && tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q 'stubs\.WebServices'; then
            kill "$pid"
            for _ in $(seq 50); do
                kill -0 "$pid" 2>/dev/null || break
                sleep 0.1
            done
        fi
        rm -f "$pidfile"
    fi
}

make_keys() {
    rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt"
    local san
    san=$(printf 'dns:%s,' "${names[@]}")ip:127.0.0.1
    keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=${names[0]}" -ext "SAN=$san" \
        -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass" >/dev/null 2>&1
    keytool -exportcert -rfc -alias stubs -keystore "$dir/server.p12" -storepass "$pass" \
        -file "$dir/server.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias stubs -file "$dir/server.crt" \
        -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass "$pass" >/dev/null 2>&1
}

start_server() {
    mkdir -p "$dir"
    if [[ ! -f $dir/server.p12 || ! -f $dir/truststore.p12 ]]; then
        make_keys
    fi
    stop_server
    if [[ ! -f target/classpath.txt ]]; then
        echo "server.sh: target/classpath.txt is missing; build the project first" >&2
        exit 1
    fi
    nohup java -cp "target/classes:$(cat target/classpath.txt)" stubs.WebServices \
        "$port" "$dir/server.p12" "$pass" stubs/places.json "$dir/server.log" "$PPID" \
        < /dev/null > "$dir/server.out" 2>&1 &
    local pid=$!
    echo "$pid" > "$pidfile"
    for _ in $(seq 80); do
        # Ready once it has said so (its port bound) and the port takes a connection.
        if grep -q '^stand-in web services on' "$dir/server.out" \
                && (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
            echo "stand-in web services running on 127.0.0.1:$port (pid $pid)"
            return 0
        fi
        kill -0 "$pid" 2>/dev/null || break
        sleep 0.25
    done
    echo "server.sh: the stand-in server did not start; its output:" >&2
    cat "$dir/server.out" >&2
    stop_server
    exit 1
}

case "${1:-}" in
    start) start_server ;;
    stop) stop_server ;;
    *) echo "usage: bash stubs/server.sh start|stop" >&2; exit 2 ;;
esac
