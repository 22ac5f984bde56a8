#!/bin/sh
# permit stand-in: "list-permits" of permit.sh (see there)
exec "$(dirname "$0")/permit.sh" list-permits "$@"
