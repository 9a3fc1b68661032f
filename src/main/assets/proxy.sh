#!/system/bin/sh
# proxy.sh start <dir> <type> <ip> <port> <auth> <user> <pass> <domain> | stop <dir>
# Starts redsocks on port 8123, forwarding to the given proxy; stop ends it.
DIR=$2
case "$1" in
start)
	cat > "$DIR/redsocks.conf" <<CONF
base { log_debug = off; log_info = off; daemon = on; redirector = iptables; }
redsocks { local_ip = 127.0.0.1; local_port = 8123; ip = $4; port = $5; type = $3; }
CONF
	"$DIR/redsocks" -p "$DIR/redsocks.pid" -c "$DIR/redsocks.conf"
	;;
stop)
	[ -f "$DIR/redsocks.pid" ] && kill "$(cat "$DIR/redsocks.pid")"
	rm -f "$DIR/redsocks.pid"
	;;
esac
