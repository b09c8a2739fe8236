// The process-engine scene: skip the manual check node of a small amount, do nothing elsewhere.
def ctx = com.alibaba.fastjson.JSON.parseObject(event._antp_biz_ctx ?: '{}')
def skip = event._antp_node_name == 'manualCheck' && (ctx.amount ?: 0) < 1000
return [_cmd: 'call', _smt_rst: [_antp_cmd: skip ? 'antpSkip' : 'NOOP', reason: skip ? 'small amount' : '']]
