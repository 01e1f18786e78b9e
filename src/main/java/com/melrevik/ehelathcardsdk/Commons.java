/*
 * Shared constants for the SDK. These are integer operation codes, which HttpUtils.getUrl maps to
 * endpoint paths, plus the request and response message codes numbered from them, error codes,
 * encryption type names, error message strings and the string keys of request fields. None of the
 * values change at runtime.
 */
package com.melrevik.ehelathcardsdk;

public class Commons {
    /**
     * Operation codes 1 to 6. HttpUtils.getUrl has one case for each of them, and any other value
     * gives an empty URL.
     */
    public static final int REGISTER = 1; // 1:卡用户注册
    public static final int ALTERINFO = 2; // 2:卡用户信息修改
    public static final int CLOSE = 3;     // 3:电子健康卡解绑
    public static final int QUERY = 4;     // 4:卡测查询
    public static final int GENERATE = 5;  // 5:电子健康卡码生成
    /**
     * The name is spelled VERYFY. It is the case label for the verify path in HttpUtils.getUrl.
     */
    public static final int VERYFY = 6;    // 6:电子健康卡码的识别

    // 请求参数数据域信息
    public static class RegisterPara {
        /**
         * Each value is the literal field name string, in lower snake case, used as a key for user
         * data.
         */
        public static final String REGISTER_NO = "register_no";  // 用户注册号
        public static final String REGISTER_TIME = "register_time";  // 用户注册时间
        public static final String APPLY_TYPE = "apply_type";  // 卡用户类型
        public static final String ID_TYPE = "id_type";  // 证件类型
        public static final String ID_NO = "id_no";  // 证件号码
        public static final String NAME = "name";  // 姓名
        public static final String GENDER = "gender";  // 性别
        public static final String BIRTHDAY = "birthday";  // 出生年月
        public static final String CELLPHONE = "cellphone";  // 电话
        public static final String TELEPHONE = "telephone";  // 固话
        public static final String ADDRESS = "address";  // 地址
        public static final String UNIT = "unit";  // 工作单位
    }

    /**
     * Each request code is its operation code plus 100, so REGISTER 1 becomes REQ_MSG_REGISTER
     * 101.
     */
    public static final int REQ_MSG_REGISTER = 101; // 用户注册
    public static final int REQ_MSG_ALTERINFO = 102; // 用户信息修改
    public static final int REQ_MSG_CLOSE = 103; // 电子健康卡解绑
    public static final int REQ_MSG_QUERY = 104; // 电子健康卡码码查询
    public static final int REQ_MSG_GENERATE = 105;  // 生成电子健康卡码
    public static final int REQ_MSG_VERIFY = 106; // 识别电子健康卡码

    /**
     * Each response code is its operation code plus 200, so 201 pairs with REQ_MSG_REGISTER 101
     * and with REGISTER 1.
     */
    public static final int RESPONSE_MSG_REGISTER = 201; // 注册用户响应参数
    public static final int RESPONSE_MSG_ALTERINFO = 202; // 修改用户信息响应参数
    public static final int RESPONSE_MSG_CLOSE = 203; // 解绑回复参数
    public static final int RESPONSE_MSG_QUERY = 204; // 查询响应参数
    public static final int RESPONSE_MSG_GENERATE = 205; // 码码生成响应参数
    public static final int RESPONSE_MSG_VERIFY = 206; // 识码返回参数

    /**
     * The error codes 300 and 301 sit outside the 1xx request range and the 2xx response range.
     */
    public static final int ERROR_MSG_PARAM = 300;
    public static final int ERROR_MSG_VERIFY = 301;

    /**
     * The two encryption type names are plain strings and are distinct from each other.
     */
    public static final String EncType_SM4 = "SM4";
    public static final String EncType_Plain = "PLAIN";

    public static final String Error_Verify = "应用未授权！";
    public static final String Error_Para_Interface = "接口请求参数为空！";
    public static final String ErrorPara_Common = "通用参数错误！";
    public static final String Error_Response = "服务器返回内容为空！";

    /**
     * These keys may be put into the TreeMap passed to HttpUtils.http_post. If so, they are
     * written to the form body in alphabetical order: app_id, biz_content, digest, digest_type and
     * so on.
     */
    public static class CommonPara {
        public static final String METHOD = "method";
        public static final String APP_ID = "app_id";
        public static final String TERM_ID = "term_id";
        public static final String VERSION = "version";
        public static final String TIMESTAMP = "timestamp";
        public static final String DIGEST_TYPE = "digest_type";
        public static final String DIGEST = "digest";
        public static final String ENC_TYPE = "enc_type";
        public static final String BIZ_CONTENT = "biz_content";

    }
}
