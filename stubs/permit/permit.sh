#!/bin/sh
# Stand-in for the permit admin scripts that servers/PermitServer runs (permit.list, permit.add,
# permit.remove and the list-NetIDs script). Permits and memberships live in a text file, one a
# line: "<permit>" declares a permit, "<permit> <netid>" is a membership. The file is
# target/standin-data/permits.txt (or $STANDIN_PERMIT_FILE); a missing file starts as a copy of
# stubs/data/permits.txt. Output is the line PermitServer parses, "MEMBER: <names> NON-MEMBER: <names>";
# exit 22: no such permit.
# Usage: permit.sh list-permits netid | list-netids permit | add netid permit | remove netid permit
PATH=/usr/bin:/bin
REPO=$(cd "$(dirname "$0")/../.." && pwd)
F=${STANDIN_PERMIT_FILE:-$REPO/target/standin-data/permits.txt}
if [ ! -f "$F" ]; then
  mkdir -p "$(dirname "$F")"
  cp "$REPO/stubs/data/permits.txt" "$F" 2>/dev/null || : > "$F"
fi
exec 9>>"$F.lock"
flock 9
op=$1 netid=$2 permit=$3
[ "$op" = list-netids ] && permit=$2
if [ "$op" != list-permits ] && ! awk -v p="$permit" '$1 == p { f = 1 } END { exit !f }' "$F"; then
  echo "Error: permit not found: $permit" >&2; exit 22
fi
is_member() { awk -v p="$permit" -v n="$netid" '$1 == p && $2 == n { f = 1 } END { exit !f }' "$F"; }
case $op in
list-permits)
  echo "MEMBER: $(awk -v n="$netid" '$2 == n { printf "%s ", $1 }' "$F")NON-MEMBER: " ;;
list-netids)
  echo "MEMBER: $(awk -v p="$permit" '$1 == p && NF > 1 { printf "%s ", $2 }' "$F")NON-MEMBER: " ;;
add)
  is_member || echo "$permit $netid" >> "$F"
  echo "MEMBER: $permit NON-MEMBER: " ;;
remove)
  awk -v p="$permit" -v n="$netid" '!($1 == p && $2 == n)' "$F" > "$F.tmp" && mv "$F.tmp" "$F"
  echo "MEMBER: NON-MEMBER: $permit" ;;
*)
  echo "usage: permit.sh list-permits netid | list-netids permit | add netid permit | remove netid permit" >&2; exit 2 ;;
esac
