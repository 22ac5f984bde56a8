#!/bin/sh
# KDC stand-in: "set" of kdc.sh (see there)
exec "$(dirname "$0")/kdc.sh" set "$@"
