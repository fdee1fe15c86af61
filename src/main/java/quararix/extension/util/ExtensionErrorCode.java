package quararix.extension.util;

import quararix.util.MessageHelper;

/**
 * 扩展点错误码枚举
 *
 */
public enum ExtensionErrorCode {

    // URL匹配模式错误
    URLPATTERN_ERROR,

    // Servlet 名称错误
    SERVLETNAME_ERROR,

    // Servlet 错误
    SERVLET_ERROR,
    
    // 文件错误
    FILE_ERROR,
    
    // Jsp错误
    JSP_ERROR,

    // 类加载器错误
    CLASS_LOADER_ERROR,

    // 服务器类型错误
    SERVER_TYPE_ERROR,

    // Filter 名称错误
    FILTERNAME_ERROR,

    // Filter 错误
    FILTER_ERROR,

    // 名称为空
    NAME_EMPTY_ERROR,

    // 名称重复
    DUPLICATE_NAME_ERROR;

    private static final MessageHelper helper = MessageHelper.getInstance(ExtensionErrorCode.class);

    /**
     * Returns message text, not the constant name.
     */
    public String toString()
    {
        // Keyed by name() since toString is overridden; renaming a constant changes its message
        // key.
        return helper.getMessage(name());
    }
}
