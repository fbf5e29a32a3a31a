package kd.bos.designer.dao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an SVN operation: the error messages met and the file paths that were committed.
 */
public class OperationInfo {

    private final List<String> errorMessage = new ArrayList<>();
    private final List<String> filePath = new ArrayList<>();

    public void addErrorMessage(String message) {
        errorMessage.add(message);
    }

    public List<String> getErrorMessage() {
        return errorMessage;
    }

    public List<String> getFilePath() {
        return filePath;
    }

    public void addFilePath(File[] files) {
        for (File file : files) {
            filePath.add(file.getPath());
        }
    }
}
