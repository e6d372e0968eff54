/*
 * Defines int codes in three groups: message types at 10000 and up, disconnect reasons from 1 to
 * 9, and status results where 0 is success and each failure is negative, running from -1 to -23.
 * No constant uses -7, so a -7 status matches none of them.
 */
package com.lanvaro.vpn.core;

public class StateCode {

    /**
     * These are compile-time constants, copied into the classes that use them, so changing a value
     * needs every user rebuilt.
     */
    public static final int MESSAGE_TYPE_HEARTBEAT = 10000; // 心跳
    public static final int MESSAGE_TYPE_APP = 10001; // APP一些自定义消息

    /**
     * Reasons are the contiguous values 1 to 9, kept apart from the message types above.
     */
    public static final int MESSAGE_TYPE_DISCONN_ERR = 1; // 其它错误
    public static final int MESSAGE_TYPE_DISCONN_TIMEOUT = 2; // 定时器超时
    public static final int MESSAGE_TYPE_DISCONN_CONFIG = 3; // 配置有变化
    public static final int MESSAGE_TYPE_DISCONN_LOGON = 4; // 用户已登录
    public static final int MESSAGE_TYPE_DISCONN_KICKOUT = 5; // 用户被踢下线
    public static final int MESSAGE_TYPE_DISCONN_REKEY = 6; // 密钥更新失败
    public static final int MESSAGE_TYPE_DISCONN_BADSPI = 7; // SPI错误
    public static final int MESSAGE_TYPE_DISCONN_SATOUCHED = 8; // SA被刷新
    public static final int MESSAGE_TYPE_DISCONN_DPIDLE = 9; // 空闲超时

    /**
     * Zero is the single non-error value in the status groups; every other status code is
     * negative.
     */
    public static final int CM_AUTH_STATUS_OK = 0; // 没有错误
    public static final int CM_AUTH_STATUS_FAIL = -1; // 一般性错误
    public static final int CM_AUTH_STATUS_INVALID_VER = -2; // 版本错误
    public static final int CM_AUTH_STATUS_USER_OR_PASSW_ERRO = -3; // 用户名或密码错误
    public static final int CM_AUTH_STATUS_CERTIFICATE_ERRO = -4; // 证书校验失败
    public static final int CM_AUTH_STATUS_NO_CERTIFICATE = -5; // 无有效证书
    public static final int CM_AUTH_STATUS_HARDID_ERRO = -6; // 硬件ID错误

    /**
     * Status codes continue the negative sequence after the authentication group, skipping -7.
     */
    public static final int CM_STATUS_ERR_PAYLOAD = -8; // 解析错误

    public static final int CM_STATUS_ERR_CERT_CHECK = -9; // 证书校验失败
    public static final int CM_STATUS_ERR_MULTI_LOGON = -10; // 已登录
    public static final int CM_STATUS_ERR_NO_IP_ADDRESS = -11; // 无可用IP
    public static final int CM_STATUS_SESSION_EXPIRE = -12; // 会话过期
    public static final int CM_STATUS_ERR_IP_USED = -13; // IP已经被使用
    public static final int CM_STATUS_ERR_AAA_FORBIDDEN = -14; // 禁止登录
    public static final int CM_STATUS_ERR_AAA_TIMEOUT = -15; // AAA超时

    public static final int CM_STATUS_SMS_AUTH_CODE_ERROR = -16; // 验证码错误
    public static final int CM_STATUS_SMS_AUTH_TIMEOUT = -17; // 验证超时
    public static final int CM_STATUS_SMS_DEVICE_ERROR = -18; // 设备码不合法
    public static final int CM_STATUS_SMS_AUTH_RETRY_LIMIT = -19; // 验证码重试次数达上限
    public static final int CM_STATUS_SMS_AUTH_REAPPLY_LIMIT = -20; // 重新申请验证码次数达上限
    public static final int CM_STATUS_SMS_AUTH_SMS_NUMBER = -21; // 短信号码错误

    public static final int CM_STATUS_ERR_CERT_NOCN = -22; // 证书无相应CN项，无法认证
    public static final int CM_STATUS_ERR_LOGIN_MODE_ERR = -23; // 模式指定错误
}
