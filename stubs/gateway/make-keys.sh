#!/bin/sh
# Key material for the VPN gateway stand-in (not the real product), made with keytool into $1:
#   gateway.p12       gateway key + certificate (CN=localhost, SAN localhost and 127.0.0.1)
#   gateway-trust.p12 the client certificate, trusted by the gateway for certificate logins
#   client.p12        client key + certificate (alias "client", CN longer than 25 characters)
#   client-trust.p12  the gateway certificate, the app's javax.net.ssl.trustStore
# Every store's password is "changeit".
set -e
dir=${1:?usage: make-keys.sh <target directory>}
mkdir -p "$dir"
cd "$dir"
rm -f gateway.p12 gateway-trust.p12 client.p12 client-trust.p12 gateway.cer client.cer
k() { keytool "$@" -storetype PKCS12 -storepass changeit; }
k -genkeypair -alias gateway -keyalg RSA -keysize 2048 -validity 3650 -keystore gateway.p12 \
  -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1"
k -exportcert -alias gateway -keystore gateway.p12 -file gateway.cer
# certificates left unencrypted, so the trust store loads with or without javax.net.ssl.trustStorePassword
k -importcert -noprompt -alias gateway -file gateway.cer -keystore client-trust.p12 \
  -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE
k -genkeypair -alias client -keyalg RSA -keysize 2048 -validity 3650 -keystore client.p12 \
  -dname "CN=byod-certificate-user-for-tests,O=Test"
k -exportcert -alias client -keystore client.p12 -file client.cer
k -importcert -noprompt -alias client -file client.cer -keystore gateway-trust.p12
rm -f gateway.cer client.cer
