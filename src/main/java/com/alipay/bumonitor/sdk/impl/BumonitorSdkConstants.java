package com.alipay.bumonitor.sdk.impl;

/**
 * 共享常量
 */
public interface BumonitorSdkConstants {

    /**
     * CPU 核心数
     */
    int CLIENT_CPU_NUM = Runtime.getRuntime().availableProcessors();

    // 监控、DSG事件通用

    /**
     * 追加在请求上的固定参数，标识当前 app
     */
    String APP_KEY = "appKey";

    // 监控参数 START ---------

    /**
     * 指标名称
     */
    String EVENT_TYPE = "eventType";

    // 监控参数 END ---------

    // DSG 参数 START ---------

    // common property start
    /**
     * 事件发生时刻
     */
    String TIMESTAMP = "_ts";

    /**
     * signature
     */
    String SIGN = "sign";

    /**
     * Key for the lite switch flags carried with an event; like the other underscore-prefixed
     * names it shares the request parameter space with business fields.
     */
    String LITE_SWITCHES = "_lite_switches";

    /**
     * 签名后的响应写入的 header 名
     */
    String RESP_SIGN_NAME = "BumonitorSign";

    // smart case property start
    /**
     * 特殊处理指令：无需调用
     */
    String SMT_INTER_CMD_NO_CALL = "noCall";
    /**
     * 特殊处理指令：发起HTTP调用
     */
    String SMT_INTER_CMD_CALL = "call";
    /**
     * 特殊处理指令：使用 case 业务背负的参数发起 HTTP 回调
     */
    String SMT_INTER_CMD_CALL_BACK = "callBack";
    /**
     * case 业务背负的输出，在回调参数中用于传递业务数据
     */
    String SMT_INTER_BIZ_RST_PARAM_NAME = "_biz_rst";
    /**
     * case 输出参数中代表特殊处理指令的参数名
     */
    String SMT_INTER_CMD = "_cmd";
    /**
     * 回调参数中代表 RESTful case 调用返回内容的参数名
     */
    String SMT_INTER_SMART_RST_NAME = "_smt_rst";

    // smart case property end

    // antp smart case property start
    /**
     * antp case 特殊处理指令 antpSkip
     */
    String ANTP_SMT_INTER_CMD_SKIP = "antpSkip";
    /**
     * antp case 特殊处理指令 antpAddSign
     */
    String ANTP_SMT_INTER_CMD_ADD_SIGN = "antpAddSign";
    /**
     * antp case 特殊处理指令 antpCancel
     */
    String ANTP_SMT_INTER_CMD_CANCEL = "antpCancel";
    /**
     * antp case 特殊处理指令 antpUrge
     */
    String ANTP_SMT_INTER_CMD_URGE = "antpUrge";
    /**
     * antp case 特殊处理指令 antpAssign
     */
    String ANTP_SMT_INTER_CMD_ASSIGN = "antpAssign";

    /**
     * antp case 通用空操作指令常量
     */
    String ANTP_SMT_INTER_CMD_NOOP = "NOOP";

    /** antp smart case 输出参数中代表特殊处理指令的参数名 */
    String ANTP_SMT_INTER_CMD = "_antp_cmd";

    /**
     * 流程名称
     */
    String ANTP_SMT_INTER_PARAM_PROC_NAME = "_antp_proc_name";

    /**
     * 原节点名称
     */
    String ANTP_SMT_INTER_PARAM_NODE_NAME = "_antp_node_name";

    /**
     * 原处理人
     */
    String ANTP_SMT_INTER_PARAM_PUID = "_antp_puid";

    /**
     * 上一次操作的操作类型
     */
    String ANTP_SMT_INTER_PARAM_LAST_OP = "_antp_last_operate";

    /**
     * 上一次操作人
     */
    String ANTP_SMT_INTER_PARAM_LAST_OPERATOR = "_antp_last_operator";

    /**
     * 上一次操作描述
     */
    String ANTP_SMT_INTER_PARAM_LAST_MEMO = "_antp_last_memo";

    /**
     * 业务上下文
     */
    String ANTP_SMT_INTER_PARAM_BIZ_CTX = "_antp_biz_ctx";

    // antp smart case property end

    // DSG 参数 END ---------

    String DSG_BIZ_TYPE = "_bizType";

    /**
     * 默认的租户 ID
     */
    Long DSG_DEFAULT_TENANT_ID = -1L;

    /**
     * 默认的场景码
     */
    String DSG_DEFAULT_SCENCE_CODE = "_default_scence_code";

    // case 和 rule 仓库序列化包文件名称
    String DSG_SDK_RULE_REPO_FILE_NAME = "sndrs.dat";

    /**
     * Plain JSON form of the same case and rule repository as the .dat file; both names must match
     * whatever writes and reads the repository.
     */
    String DSG_SDK_RULE_REPO_EXPLODED_FILE_NAME = "sndrs.json";
}
