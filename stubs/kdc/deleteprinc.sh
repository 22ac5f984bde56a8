#!/bin/sh
# KDC stand-in: "delete" of kdc.sh (see there)
exec "$(dirname "$0")/kdc.sh" delete "$@"
