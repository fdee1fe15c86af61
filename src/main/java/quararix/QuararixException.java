/*
 * Unchecked exception whose message is the error code's text, optionally followed by ": " and a
 * detail; setDetail returns the same exception so it can be built inside a throw statement.
 */
package quararix;

/**
 * 平台异常：错误码的文字加上细节
 */
public class QuararixException extends RuntimeException {
	private final Enum<?> errorCode;
	private String detail;

	public QuararixException(Enum<?> errorCode) {
		this.errorCode = errorCode;
	}

	public QuararixException(Enum<?> errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public QuararixException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	@Override
	public String getMessage() {
		return detail == null ? errorCode.toString() : errorCode + ": " + detail;
	}
}
