#!/bin/sh
# permit stand-in: "add" of permit.sh (see there)
exec "$(dirname "$0")/permit.sh" add "$@"
