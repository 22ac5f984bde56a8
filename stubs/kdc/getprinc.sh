#!/bin/sh
# KDC stand-in: "get" of kdc.sh (see there)
exec "$(dirname "$0")/kdc.sh" get "$@"
