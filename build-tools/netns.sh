#!/usr/bin/env bash
# Runs a command inside a network namespace of its own, joined by a veth pair to a second
# namespace of its own (192.168.231.1 here, 192.168.231.2 there). These addresses exist only
# inside the two namespaces. The second namespace's name is in VICANDO_PEER_NS for the command;
# both are deleted afterwards, whether the command passed or not.
#   usage: build-tools/netns.sh <command> [args...]
set -u
ns="vicando-$$"
peer="vicando-peer-$$"
cleanup() {
  ip netns pids "$peer" 2>/dev/null | xargs -r kill 2>/dev/null
  ip netns pids "$ns" 2>/dev/null | xargs -r kill 2>/dev/null
  ip netns del "$ns" 2>/dev/null
  ip netns del "$peer" 2>/dev/null
}
trap cleanup EXIT
ip netns add "$ns" && ip netns add "$peer" || exit 1
ip link add "v$$a" type veth peer name "v$$b" || exit 1
ip link set "v$$a" netns "$ns"
ip link set "v$$b" netns "$peer"
ip -n "$ns" link set lo up
ip -n "$peer" link set lo up
ip -n "$ns" addr add 192.168.231.1/24 broadcast 192.168.231.255 dev "v$$a"
ip -n "$peer" addr add 192.168.231.2/24 broadcast 192.168.231.255 dev "v$$b"
ip -n "$ns" link set "v$$a" up
ip -n "$peer" link set "v$$b" up
export VICANDO_PEER_NS="$peer"
ip netns exec "$ns" "$@"
