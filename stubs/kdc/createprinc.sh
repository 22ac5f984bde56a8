#!/bin/sh
# KDC stand-in: "create" of kdc.sh (see there)
exec "$(dirname "$0")/kdc.sh" create "$@"
