// A smart-interception scene. First call: the command named by the event's mode (call, noCall or
// callBack) and the values to write into the business result. After a callBack, the business
// result arrives as _biz_rst and the answer is built from it.
if (event._biz_rst != null) {
    def biz = com.alibaba.fastjson.JSON.parseObject(event._biz_rst)
    return [_smt_rst: [status: biz.amount > 1000 ? 'review' : 'pass', note: 'checked ' + biz.id]]
}
return [_cmd: event.mode ?: 'call', _smt_rst: [status: event.mode == 'noCall' ? 'blocked' : 'pass']]
