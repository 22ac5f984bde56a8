#!/bin/sh
# KDC stand-in: "krb-create" of kdc.sh (see there)
exec "$(dirname "$0")/kdc.sh" krb-create "$@"
