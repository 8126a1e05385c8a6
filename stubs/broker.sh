#!/bin/bash
# Runs a command with Debian's mosquitto broker up on 127.0.0.1: a TLS listener on port 18884
# and a plain one on 8884 (TLS port - 10000), as the app's devices expect. The CA, the server
# certificate and the truststore the test JVM uses are made once in stubs/.broker/.
# Usage: stubs/broker.sh <command...>
set -e
cd "$(dirname "$0")/.."
DIR=stubs/.broker
TLS_PORT=18884
PLAIN_PORT=$((TLS_PORT - 10000))
mkdir -p $DIR
if [ ! -f $DIR/truststore.p12 ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=test-ca" \
        -keyout $DIR/ca.key -out $DIR/ca.crt 2>/dev/null
    openssl req -newkey rsa:2048 -nodes -subj "/CN=127.0.0.1" -keyout $DIR/server.key -out $DIR/server.csr 2>/dev/null
    printf 'subjectAltName=IP:127.0.0.1,DNS:localhost\n' > $DIR/san.ext
    openssl x509 -req -in $DIR/server.csr -CA $DIR/ca.crt -CAkey $DIR/ca.key -CAcreateserial -days 3650 \
        -extfile $DIR/san.ext -out $DIR/server.crt 2>/dev/null
    chmod 644 $DIR/server.key
    rm -f $DIR/truststore.p12
    keytool -importcert -noprompt -alias ca -file $DIR/ca.crt -keystore $DIR/truststore.p12 \
        -storetype PKCS12 -storepass changeit >/dev/null
fi
cat > $DIR/mosquitto.conf <<CONF
user root
allow_anonymous true
persistence false
listener $TLS_PORT 127.0.0.1
cafile $PWD/$DIR/ca.crt
certfile $PWD/$DIR/server.crt
keyfile $PWD/$DIR/server.key
listener $PLAIN_PORT 127.0.0.1
CONF
mosquitto -c $DIR/mosquitto.conf > $DIR/mosquitto.log 2>&1 &
PID=$!
trap 'kill $PID 2>/dev/null; wait $PID 2>/dev/null' EXIT
for i in $(seq 1 50); do
    mosquitto_pub --cafile $DIR/ca.crt -h 127.0.0.1 -p $TLS_PORT -t up -m up 2>/dev/null && break
    sleep 0.2
done
"$@"
