#!/usr/bin/env bash
# Makes the replacement server's self-signed certificate for 127.0.0.1 (once) with the JDK's keytool.
set -e
ks="$1"
[ -f "$ks" ] && exit 0
mkdir -p "$(dirname "$ks")"
keytool -genkeypair -noprompt -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=127.0.0.1" -ext san=ip:127.0.0.1 -keystore "$ks" -storetype JKS \
  -storepass changeit -keypass changeit >/dev/null 2>&1
