#!/usr/bin/env bash
# Builds the stand-in x-delayed-message exchange (rabbit_exchange_type_delayed_standin.erl beside
# this file) into a RabbitMQ plugin, puts it in the broker's plugin directory and enables it.
# Needs erlc (erlang-base) and a running broker on this machine. Run as root; .ci/run calls it.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
name=rabbitmq_delayed_standin
rabbitmq-plugins list -e -m 2>/dev/null | grep -qx "$name" && exit 0
plugins=$(rabbitmq-plugins directories -s 2>/dev/null | sed -n 's/^Plugin archives directory: //p' | tr ':' '\n' | while read -r d; do [ -d "$d" ] && echo "$d"; done | tail -n 1)
[ -n "$plugins" ] || { echo "no plugin directory found" >&2; exit 1; }
rabbit=$(ls -d "$plugins"/rabbit-[0-9]* | head -n 1)
common=$(ls -d "$plugins"/rabbit_common-[0-9]* | head -n 1)
dir="$plugins/$name-1.0.0"
mkdir -p "$dir/ebin"
erlc -pa "$rabbit/ebin" -pa "$common/ebin" -o "$dir/ebin" "$here/rabbit_exchange_type_delayed_standin.erl"
cat > "$dir/ebin/$name.app" <<APP
{application, '$name', [
    {description, "x-delayed-message exchange stand-in (routes at once, no delay)"},
    {vsn, "1.0.0"},
    {modules, ['rabbit_exchange_type_delayed_standin']},
    {registered, []},
    {applications, [kernel, stdlib, rabbit_common, rabbit]},
    {env, []}
]}.
APP
rabbitmq-plugins enable "$name"
