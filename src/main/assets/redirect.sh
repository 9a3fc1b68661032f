#!/system/bin/sh
# redirect.sh start <type> | stop
# Sends outgoing TCP traffic to redsocks on port 8123; stop removes the rule.
case "$1" in
start)
	iptables -t nat -A OUTPUT -p tcp ! -d 127.0.0.1 -j REDIRECT --to-ports 8123
	;;
stop)
	iptables -t nat -D OUTPUT -p tcp ! -d 127.0.0.1 -j REDIRECT --to-ports 8123
	;;
esac
