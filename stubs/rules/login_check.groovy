// A plain event's rules: the risk level of a login from its amount and city.
def amount = (event.amount ?: '0') as BigDecimal
return [level: amount > 1000 || event.city != event.homeCity ? 'high' : 'low', user: event.user]
