/*
 * Collects processed file paths and error messages in the order they are added. The string getters
 * join each list with CRLF and return "" for an empty list.
 */
package kd.bos.designer.dao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 一次导出或SVN操作的结果：处理过的文件与出错信息
 */
public class OperationInfo {

    private final List<String> filePath = new ArrayList<>();
    private final List<String> errorMessage = new ArrayList<>();

    public void addErrorMessage(String message) {
        errorMessage.add(message);
    }

    /**
     * Each file's path is stored as File.getPath gives it, without resolving it to an absolute
     * path.
     */
    public void addFilePath(File[] files) {
        for (File file : files) {
            filePath.add(file.getPath());
        }
    }

    /**
     * Returns the live list, so a caller's changes show up here.
     */
    public List<String> getFilePath() {
        return filePath;
    }

    public List<String> getErrorMessage() {
        return errorMessage;
    }

    public String getFilePathString() {
        return String.join("\r\n", filePath);
    }

    public String getErrorMessageString() {
        return String.join("\r\n", errorMessage);
    }
}
