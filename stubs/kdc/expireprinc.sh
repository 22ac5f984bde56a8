#!/bin/sh
# KDC stand-in: "expire" of kdc.sh (see there)
exec "$(dirname "$0")/kdc.sh" expire "$@"
