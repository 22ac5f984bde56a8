#!/bin/sh
# Stand-in for the MIT Kerberos KDC admin scripts (the kadmin wrappers that the mit.* and
# kerberos.* settings name). Principals live in a text file, one a line:
#   principal <TAB> sha-256 of the password ("-" if unknown: no current password matches it)
#   <TAB> last password change (epoch s) <TAB> expiration (epoch s, 0 = never)
# The file is target/standin-data/kdc-principals.txt (or $STANDIN_KDC_FILE); a missing file
# starts as a copy of stubs/data/kdc-principals.txt.
# Usage: kdc.sh get|create|delete|expire|change|set|krb-get|krb-create principal [password...]
# Output and exit codes are those the callers read: datastore/MitKdc (get/create/delete/expire/
# change/set: kadmin's texts, "Principal does not exist" on stderr) and idmutil GetPrinc/CreatePrinc
# (krb-get: 0 found, 1 no principal, 4 lookup error; krb-create: 0 created).
PATH=/usr/bin:/bin
REPO=$(cd "$(dirname "$0")/../.." && pwd)
F=${STANDIN_KDC_FILE:-$REPO/target/standin-data/kdc-principals.txt}
REALM=STANDIN.EXAMPLE
op=$1 p=$2
if [ ! -f "$F" ]; then
  mkdir -p "$(dirname "$F")"
  cp "$REPO/stubs/data/kdc-principals.txt" "$F" 2>/dev/null || : > "$F"
fi
[ -r "$F" ] || { echo "kdc: cannot read $F" >&2; exit 4; }
exec 9>>"$F.lock"
flock 9
hash() { printf '%s' "$1" | sha256sum | cut -c1-64; }
now=$(date +%s)
line=$(awk -F'\t' -v p="$p" '$1 == p' "$F")
missing() { echo "$1: Principal does not exist while retrieving \"$p@$REALM\"." >&2; }
# put "new line" replaces the principal's line ("" deletes it)
put() { awk -F'\t' -v p="$p" -v l="$1" '$1 != p { print } END { if (l != "") print l }' "$F" > "$F.tmp" && mv "$F.tmp" "$F"; }
field() { echo "$line" | cut -f"$1"; }
fmt() { LC_ALL=C date -u -d "@$1" '+%a %b %d %H:%M:%S %Z %Y'; }

case $op in
get|krb-get)
  if [ -z "$line" ]; then
    missing get_principal
    [ "$op" = krb-get ] && exit 1
    exit 0
  fi
  exp=$(field 4)
  echo "Principal: $p@$REALM"
  if [ "$exp" = 0 ]; then echo "Expiration date: [never]"; else echo "Expiration date: $(fmt "$exp")"; fi
  echo "Last password change: $(fmt "$(field 3)")"
  echo "Password expiration date: [never]" ;;
create|krb-create)
  if [ -n "$line" ]; then
    echo "add_principal: Principal or policy already exists while creating \"$p@$REALM\"." >&2; exit 1
  fi
  put "$(printf '%s\t%s\t%s\t0' "$p" "$(hash "$3")" "$now")"
  echo "Principal \"$p@$REALM\" created." ;;
delete)
  [ -z "$line" ] && { missing delete_principal; exit 1; }
  put ""
  echo "Principal \"$p@$REALM\" deleted." ;;
expire)
  [ -z "$line" ] && { missing modify_principal; exit 1; }
  put "$(printf '%s\t%s\t%s\t%s' "$p" "$(field 2)" "$(field 3)" "$now")"
  echo "Principal \"$p@$REALM\" modified." ;;
change)
  [ -z "$line" ] && { echo "Principal does not exist"; exit 1; }
  old=$(field 2)
  [ "$old" != "$(hash "$3")" ] && { echo "Incorrect password"; exit 1; }
  [ "$3" = "$4" ] && { echo "Cannot reuse password"; exit 1; }
  put "$(printf '%s\t%s\t%s\t%s' "$p" "$(hash "$4")" "$now" "$(field 4)")"
  echo "Password for \"$p@$REALM\" changed." ;;
set)
  [ -z "$line" ] && { missing change_password; exit 1; }
  [ "$(field 2)" = "$(hash "$3")" ] && { echo "change_password: Cannot reuse password while setting password for \"$p@$REALM\"." >&2; exit 0; }
  put "$(printf '%s\t%s\t%s\t%s' "$p" "$(hash "$3")" "$now" "$(field 4)")"
  echo "Password for \"$p@$REALM\" changed." ;;
*)
  echo "usage: kdc.sh get|create|delete|expire|change|set|krb-get|krb-create principal [password...]" >&2; exit 4 ;;
esac
