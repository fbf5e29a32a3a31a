// Stand-in for the platform's result of a check: passed or not, with the error.
package kd.bos.metadata.exception;

public class CheckResultInfo {
    private final boolean success;
    private final ErrorInfo errorInfo;

    public CheckResultInfo(boolean success, ErrorInfo errorInfo) {
        this.success = success;
        this.errorInfo = errorInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }
}
