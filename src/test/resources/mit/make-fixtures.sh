#!/bin/bash
# Regenerates the MIT Kerberos test fixtures in this folder:
#   krb5cc         FILE credential cache (format 0x0504) holding the TGT of
#                  user@TEST.REALM and service tickets for HTTP/localhost (AES),
#                  des3/localhost (des3-cbc-sha1) and rc4/localhost (arcfour-hmac)
#   krb5cc-v2      a version 0x0502 cache (integers in the host's byte order) of
#                  a new TGT and an HTTP/localhost ticket
#   service.keytab the keys of those three service principals
#   krb5.conf      config for a Java acceptor (weak enctypes allowed)
# Tickets are valid for ~10 years (ending before 2038, the ccache uses 32-bit times).
# Needs Debian's krb5-kdc, krb5-user and krb5-admin-server (MIT 1.20); runs a
# throwaway KDC for TEST.REALM on 127.0.0.1:60088 in a temporary directory.
set -e
OUT=$(cd "$(dirname "$0")" && pwd)
PORT=60088
PW=fixture-password
TMP=$(mktemp -d)
trap '[ -n "$KDC_PID" ] && kill $KDC_PID 2>/dev/null; rm -rf "$TMP"' EXIT

ENCTYPES="aes256-cts-hmac-sha1-96 aes128-cts-hmac-sha1-96 des3-cbc-sha1 arcfour-hmac"
cat > "$OUT/krb5.conf" <<CONF
[libdefaults]
    default_realm = TEST.REALM
    allow_weak_crypto = true
    allow_des3 = true
    allow_rc4 = true
    permitted_enctypes = $ENCTYPES
    default_tkt_enctypes = $ENCTYPES
    default_tgs_enctypes = $ENCTYPES
    dns_lookup_kdc = false
    dns_lookup_realm = false
    rdns = false

[realms]
    TEST.REALM = {
        kdc = 127.0.0.1:$PORT
    }
CONF
cat > "$TMP/kdc.conf" <<CONF
[kdcdefaults]
    kdc_listen = 127.0.0.1:$PORT
    kdc_tcp_listen = 127.0.0.1:$PORT

[realms]
    TEST.REALM = {
        database_name = $TMP/principal
        key_stash_file = $TMP/stash
        acl_file = $TMP/kadm5.acl
        max_life = 3650d
        max_renewable_life = 3650d
        supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
    }

[logging]
    kdc = FILE:$TMP/kdc.log
CONF
export KRB5_CONFIG="$OUT/krb5.conf" KRB5_KDC_PROFILE="$TMP/kdc.conf"

kdb5_util create -s -P "$PW" -r TEST.REALM >/dev/null
kadm() { kadmin.local -r TEST.REALM -q "$1" >/dev/null; }
LIFE='-maxlife "3650 days" -maxrenewlife "3650 days"'
kadm "modprinc $LIFE krbtgt/TEST.REALM"
kadm "addprinc $LIFE +requires_preauth -pw $PW user"
kadm "addprinc $LIFE -randkey -e aes256-cts-hmac-sha1-96:normal,aes128-cts-hmac-sha1-96:normal HTTP/localhost"
kadm "addprinc $LIFE -randkey -e des3-cbc-sha1:normal des3/localhost"
kadm "addprinc $LIFE -randkey -e arcfour-hmac:normal rc4/localhost"
# The 1.20 KDC assumes every service supports aes256 session keys unless told
# otherwise, and issues des3/rc4 session keys only with allow_des3/allow_rc4.
kadm "setstr des3/localhost session_enctypes des3-cbc-sha1"
kadm "setstr rc4/localhost session_enctypes arcfour-hmac"

krb5kdc -n -r TEST.REALM &
KDC_PID=$!
sleep 2

export KRB5CCNAME="FILE:$OUT/krb5cc"
rm -f "$OUT/krb5cc" "$OUT/service.keytab"
echo "$PW" | kinit -l 3650d user@TEST.REALM >/dev/null
for s in HTTP des3 rc4; do kvno "$s/localhost@TEST.REALM"; done
sed 's/^\[libdefaults\]$/&\n    ccache_type = 2/' "$OUT/krb5.conf" > "$TMP/krb5-v2.conf"
rm -f "$OUT/krb5cc-v2"
echo "$PW" | KRB5_CONFIG="$TMP/krb5-v2.conf" KRB5CCNAME="FILE:$OUT/krb5cc-v2" kinit -l 3650d user@TEST.REALM >/dev/null
KRB5_CONFIG="$TMP/krb5-v2.conf" KRB5CCNAME="FILE:$OUT/krb5cc-v2" kvno HTTP/localhost@TEST.REALM
# -norandkey keeps the keys the tickets above were issued with.
kadm "ktadd -k $OUT/service.keytab -norandkey HTTP/localhost des3/localhost rc4/localhost"
klist -e -f
