#!/bin/sh
# KDC stand-in: "change" of kdc.sh (see there)
exec "$(dirname "$0")/kdc.sh" change "$@"
