%% Stand-in for RabbitMQ's delayed-message exchange plugin, which Debian's rabbitmq-server lacks
%% and no registry here serves. It registers the exchange type "x-delayed-message" at boot and
%% hands binding and routing to RabbitMQ's own topic exchange, so a message is routed AT ONCE:
%% the x-delay header is not kept, no delay happens. Built and enabled by install.sh beside it.
-module(rabbit_exchange_type_delayed_standin).
-behaviour(rabbit_exchange_type).

-rabbit_boot_step({?MODULE,
                   [{description, "exchange type x-delayed-message (stand-in, no delay)"},
                    {mfa, {rabbit_registry, register, [exchange, <<"x-delayed-message">>, ?MODULE]}},
                    {requires, rabbit_registry},
                    {enables, kernel_ready}]}).

-export([description/0, serialise_events/0, route/2, validate/1, validate_binding/2,
         create/2, delete/3, policy_changed/2, add_binding/3, remove_bindings/3,
         assert_args_equivalence/2, info/1, info/2]).

-define(TOPIC, rabbit_exchange_type_topic).

description() ->
    [{description, <<"x-delayed-message stand-in: routes as topic at once">>}].

serialise_events() -> ?TOPIC:serialise_events().
route(X, Delivery) -> ?TOPIC:route(X, Delivery).
validate(X) -> ?TOPIC:validate(X).
validate_binding(X, B) -> ?TOPIC:validate_binding(X, B).
create(Tx, X) -> ?TOPIC:create(Tx, X).
delete(Tx, X, Bs) -> ?TOPIC:delete(Tx, X, Bs).
policy_changed(X1, X2) -> ?TOPIC:policy_changed(X1, X2).
add_binding(Tx, X, B) -> ?TOPIC:add_binding(Tx, X, B).
remove_bindings(Tx, X, Bs) -> ?TOPIC:remove_bindings(Tx, X, Bs).
assert_args_equivalence(X, Args) -> ?TOPIC:assert_args_equivalence(X, Args).
info(X) -> ?TOPIC:info(X).
info(X, Items) -> ?TOPIC:info(X, Items).
