/*
 * Checked exception for the client core; the handler factory throws it, with a message naming the
 * id, for an unrecognised command id.
 */
package com.lanvaro.vpn.core.exception;

/**
 * 异常处理类
 */
public class LanvaRoException extends Exception {

    private static final long serialVersionUID = 1L;

    public LanvaRoException() {
        super();
    }

    public LanvaRoException(String message) {
        super(message);
    }
}
