#!/usr/bin/env bash
# NETWORK HARNESS: runs a command with a network of its own, so that the broadcasts and the
# gateway traffic of the flash tool never reach this machine's real interface.
#
#   stubs/netns-run.sh [--no-gateway] CMD...
#
# Makes two network namespaces, aioflash-app (the program's) and aioflash-gw (the gateway's),
# joined by a veth pair: 10.77.0.1/24 on the program's side, 10.77.0.2/24 on the gateway's.
# In aioflash-gw it starts Debian's dnsmasq as DHCP server and, unless --no-gateway is given,
# the gateway stand-in stubs/GatewayStandIn.java with the options in GATEWAY_OPTS. CMD runs in
# aioflash-app; what the harness started is stopped and the namespaces are removed when it
# ends, also when it fails. Run it as root.
set -u
APP_NS=aioflash-app
GW_NS=aioflash-gw
HERE=$(cd "$(dirname "$0")" && pwd)
WORK=$(mktemp -d /tmp/aioflash-harness.XXXXXX)
PIDS=()

START_GATEWAY=1
if [ "${1:-}" = "--no-gateway" ]; then
	START_GATEWAY=0
	shift
fi
[ $# -gt 0 ] || { echo "usage: $0 [--no-gateway] CMD..." >&2; exit 2; }

cleanup() {
	for pid in "${PIDS[@]}"; do
		kill "$pid" 2>/dev/null
		wait "$pid" 2>/dev/null
	done
	ip netns pids "$GW_NS" 2>/dev/null | xargs -r kill 2>/dev/null
	ip netns del "$APP_NS" 2>/dev/null
	ip netns del "$GW_NS" 2>/dev/null
	rm -rf "/etc/netns/$APP_NS" "$WORK"
}

# a leftover of an earlier run goes first
ip netns pids "$GW_NS" 2>/dev/null | xargs -r kill 2>/dev/null
ip netns del "$APP_NS" 2>/dev/null
ip netns del "$GW_NS" 2>/dev/null
trap cleanup EXIT
trap 'exit 130' INT TERM

set -e
ip netns add "$APP_NS"
ip netns add "$GW_NS"
ip -n "$APP_NS" link add veth-app type veth peer name veth-gw netns "$GW_NS"
ip -n "$APP_NS" addr add 10.77.0.1/24 dev veth-app
ip -n "$GW_NS" addr add 10.77.0.2/24 dev veth-gw
for ns in "$APP_NS" "$GW_NS"; do
	ip -n "$ns" link set lo up
done
ip -n "$APP_NS" link set veth-app up
ip -n "$GW_NS" link set veth-gw up
# a limited broadcast (255.255.255.255) needs a route to leave by
ip -n "$APP_NS" route add default dev veth-app
ip -n "$GW_NS" route add default dev veth-gw

# name lookups in the program's namespace stay inside the harness
mkdir -p "/etc/netns/$APP_NS"
echo "nameserver 10.77.0.2" > "/etc/netns/$APP_NS/resolv.conf"
printf '127.0.0.1 localhost\n10.77.0.1 %s\n10.77.0.2 aioflash-gw\n' "$(hostname)" > "/etc/netns/$APP_NS/hosts"

# the DHCP client asks on behalf of another MAC: answer by broadcast
ip netns exec "$GW_NS" dnsmasq --keep-in-foreground --port=0 --dhcp-broadcast \
	--interface=veth-gw --dhcp-range=10.77.0.100,10.77.0.199,255.255.255.0,1h \
	--dhcp-option=option:router,10.77.0.2 --dhcp-option=option:dns-server,10.77.0.2 \
	--dhcp-leasefile="$WORK/leases" --pid-file="$WORK/dnsmasq.pid" --log-dhcp --log-facility=- &
PIDS+=($!)

if [ "$START_GATEWAY" = 1 ]; then
	# the log is there before tail follows it
	: > "$WORK/gateway.log"
	# shellcheck disable=SC2086
	ip netns exec "$GW_NS" java "$HERE/GatewayStandIn.java" ${GATEWAY_OPTS:-} > "$WORK/gateway.log" 2>&1 &
	PIDS+=($!)
	tail -n +1 -f "$WORK/gateway.log" | sed -u 's/^/[gateway] /' &
	PIDS+=($!)
	for _ in $(seq 1 100); do
		grep -q "GatewayStandIn ready" "$WORK/gateway.log" && break
		sleep 0.2
	done
fi
set +e

ip netns exec "$APP_NS" "$@"
