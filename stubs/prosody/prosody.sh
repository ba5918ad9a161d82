#!/bin/sh
# Stand-in for the push XMPP server that push.NotificationService talks to (the maker's own server
# can't be had): runs Debian's prosody, a real XMPP server, in the foreground (daemonize = false)
# on loopback, with in-band registration and plain SASL login as Smack 3.2.1 uses them. Its domain
# is 127.0.0.1, the address ServiceManager resolves xmppHost to and Smack names as the service.
# Usage: stubs/prosody/prosody.sh [PORT [DIR]]
#   PORT defaults to xmppPort in src/main/res/raw/push.properties, the port the app connects to;
#   DIR (config, data, pid, log) defaults to target/prosody. Stop it with SIGTERM or SIGINT.
set -e
root=$(cd "$(dirname "$0")/../.." && pwd)
port=${1:-$(sed -n 's/^xmppPort *= *\([0-9]*\).*/\1/p' "$root/src/main/res/raw/push.properties")}
dir=${2:-$root/target/prosody}
mkdir -p "$dir/data"
dir=$(cd "$dir" && pwd)
cat > "$dir/prosody.cfg.lua" <<CFG
daemonize = false
run_as_root = true
pidfile = "$dir/prosody.pid"
data_path = "$dir/data"
log = { info = "$dir/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { $port }
s2s_ports = { }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "register"; "posix" }
modules_disabled = { "s2s" }
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
VirtualHost "127.0.0.1"
CFG
exec prosody --config "$dir/prosody.cfg.lua"
