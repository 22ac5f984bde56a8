#!/bin/sh
# KDC stand-in: "krb-get" of kdc.sh (see there)
exec "$(dirname "$0")/kdc.sh" krb-get "$@"
