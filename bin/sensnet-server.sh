#!/usr/bin/env bash
# Starts sensnet: the database (created and loaded from the schema when missing), a GreenMail SMTP
# server on loopback as the mail stand-in (unless SENSNET_SMTP_HOST names a real one) and Payara
# Micro with sn.war, in the background.
#   bin/sensnet-server.sh ROOT_USER ROOT_PASSWORD   start; ROOT_USER gets the admin role root
#   bin/sensnet-server.sh stop                      stop what the start started
# Settings (environment) and their defaults, all on this machine:
#   SENSNET_DB_HOST=127.0.0.1 SENSNET_DB_PORT=5432 SENSNET_DB_NAME=sensnet
#   SENSNET_DB_USER=postgres SENSNET_DB_PASSWORD=
#   SENSNET_SMTP_HOST= (empty: GreenMail on 127.0.0.1) SENSNET_SMTP_PORT=3025
#   SENSNET_SUPERADMIN_EMAIL=root@localhost SENSNET_MAIL_FROM=sensnet@localhost
#   SENSNET_HTTP_PORT=8080 SENSNET_HTTPS_PORT=8181
#   SENSNET_WATCH_USER= SENSNET_WATCH_PASSWORD= (both set: that user gets the role watch)
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
run="$top/target/server"
mkdir -p "$run"

stop() {
    for p in payara greenmail; do
        if [ -f "$run/$p.pid" ]; then
            pid=$(cat "$run/$p.pid")
            kill "$pid" 2>/dev/null || true
            while kill -0 "$pid" 2>/dev/null; do sleep 1; done
            rm -f "$run/$p.pid"
        fi
    done
    echo "sensnet stopped"
}
if [ "${1:-}" = stop ]; then stop; exit 0; fi
if [ $# -ne 2 ]; then
    echo "usage: $0 ROOT_USER ROOT_PASSWORD | $0 stop" >&2
    exit 2
fi

: "${SENSNET_DB_HOST:=127.0.0.1}" "${SENSNET_DB_PORT:=5432}" "${SENSNET_DB_NAME:=sensnet}"
: "${SENSNET_DB_USER:=postgres}" "${SENSNET_DB_PASSWORD:=}"
: "${SENSNET_SMTP_HOST:=}" "${SENSNET_SMTP_PORT:=3025}"
: "${SENSNET_SUPERADMIN_EMAIL:=root@localhost}" "${SENSNET_MAIL_FROM:=sensnet@localhost}"
: "${SENSNET_HTTP_PORT:=8080}" "${SENSNET_HTTPS_PORT:=8181}"
: "${SENSNET_WATCH_USER:=}" "${SENSNET_WATCH_PASSWORD:=}"
payara_version=5.2022.5
greenmail_version=1.6.15

war="$top/sensnet-web/target/sn.war"
if [ ! -f "$war" ]; then
    (cd "$top" && mvn -q -B -DskipTests package)
fi
for artifact in fish.payara.extras:payara-micro:$payara_version com.icegreen:greenmail-standalone:$greenmail_version; do
    jar="$run/$(echo "$artifact" | cut -d: -f2)-$(echo "$artifact" | cut -d: -f3).jar"
    [ -f "$jar" ] || mvn -q -B dependency:copy -Dartifact="$artifact" -DoutputDirectory="$run" -f "$top/pom.xml" -N
done

export PGPASSWORD="$SENSNET_DB_PASSWORD"
psql=(psql -q -v ON_ERROR_STOP=1 -h "$SENSNET_DB_HOST" -p "$SENSNET_DB_PORT" -U "$SENSNET_DB_USER")
if [ -z "$("${psql[@]}" -d postgres -tAc "select 1 from pg_database where datname = '$SENSNET_DB_NAME'")" ]; then
    "${psql[@]}" -d postgres -c "create database \"$SENSNET_DB_NAME\""
    "${psql[@]}" -d "$SENSNET_DB_NAME" -f "$top/sensnet-web/src/main/sql/sensnet.sql"
    echo "database $SENSNET_DB_NAME created"
fi

if [ -z "$SENSNET_SMTP_HOST" ]; then
    SENSNET_SMTP_HOST=127.0.0.1
    java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port="$SENSNET_SMTP_PORT" -Dgreenmail.auth.disabled \
        -jar "$run/greenmail-standalone-$greenmail_version.jar" > "$run/greenmail.log" 2>&1 &
    echo $! > "$run/greenmail.pid"
    echo "GreenMail (mail stand-in) SMTP on 127.0.0.1:$SENSNET_SMTP_PORT"
fi

umask 077
printf 'AS_ADMIN_USERPASSWORD=%s\n' "$2" > "$run/root.password"
printf 'create-file-user --groups root --passwordfile %s %s\n' "$run/root.password" "$1" > "$run/postboot.asadmin"
if [ -n "$SENSNET_WATCH_USER" ] && [ -n "$SENSNET_WATCH_PASSWORD" ]; then
    printf 'AS_ADMIN_USERPASSWORD=%s\n' "$SENSNET_WATCH_PASSWORD" > "$run/watch.password"
    printf 'create-file-user --groups watch --passwordfile %s %s\n' "$run/watch.password" "$SENSNET_WATCH_USER" >> "$run/postboot.asadmin"
fi
java -Djava.awt.headless=true \
    -Dsensnet.db.url="jdbc:postgresql://$SENSNET_DB_HOST:$SENSNET_DB_PORT/$SENSNET_DB_NAME" \
    -Dsensnet.db.user="$SENSNET_DB_USER" -Dsensnet.db.password="$SENSNET_DB_PASSWORD" \
    -Dsensnet.smtp.host="$SENSNET_SMTP_HOST" -Dsensnet.smtp.port="$SENSNET_SMTP_PORT" \
    -Dsensnet.superadmin.email="$SENSNET_SUPERADMIN_EMAIL" -Dsensnet.mail.from="$SENSNET_MAIL_FROM" \
    -jar "$run/payara-micro-$payara_version.jar" --nocluster --deploy "$war" \
    --port "$SENSNET_HTTP_PORT" --sslport "$SENSNET_HTTPS_PORT" \
    --postbootcommandfile "$run/postboot.asadmin" > "$run/payara.log" 2>&1 &
echo $! > "$run/payara.pid"
for _ in $(seq 1 180); do
    if grep -q "ready in" "$run/payara.log"; then break; fi
    if ! kill -0 "$(cat "$run/payara.pid")" 2>/dev/null; then
        echo "Payara Micro ended; see $run/payara.log" >&2; rm -f "$run/root.password" "$run/watch.password"; exit 1
    fi
    sleep 1
done
rm -f "$run/root.password" "$run/watch.password"
grep -q "ready in" "$run/payara.log" || { echo "Payara Micro did not start in time; see $run/payara.log" >&2; exit 1; }
echo "sensnet listens on http://localhost:$SENSNET_HTTP_PORT/sn and https://localhost:$SENSNET_HTTPS_PORT/sn (log: $run/payara.log)"
echo "stop it with: $0 stop"
