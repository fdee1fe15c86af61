/*
 * Error codes whose text comes from the CommonErrorCode resource bundle, falling back to the
 * constant's name.
 */
package quararix.util;

/**
 * 通用错误码枚举
 *
 */
public enum CommonErrorCode {

    // 未知错误
    UNKOWN_ERROR;

    private static final MessageHelper helper = MessageHelper.getInstance(CommonErrorCode.class);

    public String toString()
    {
        return helper.getMessage(name());
    }
}
