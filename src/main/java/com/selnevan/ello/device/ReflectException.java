/*
 * Unchecked wrapper that ReflectUtils throws around reflection failures, keeping the original
 * exception as cause.
 */
package com.selnevan.ello.device;

public class ReflectException extends RuntimeException {
    public ReflectException() {
        super();
    }

    public ReflectException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ReflectException(Throwable cause) {
        super(cause);
    }
}
