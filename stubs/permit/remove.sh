#!/bin/sh
# permit stand-in: "remove" of permit.sh (see there)
exec "$(dirname "$0")/permit.sh" remove "$@"
