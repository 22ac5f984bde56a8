#!/bin/sh
# permit stand-in: "list-netids" of permit.sh (see there)
exec "$(dirname "$0")/permit.sh" list-netids "$@"
