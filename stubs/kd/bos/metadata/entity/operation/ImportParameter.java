// Stand-in for the platform's operation parameter: import plug-ins and pre-installed template files.
package kd.bos.metadata.entity.operation;

import java.util.List;

public class ImportParameter extends OperationParameter {
    private String plugins;
    private List<ImportPreInsFile> preInsFiles;

    public void setPlugins(String plugins) {
        this.plugins = plugins;
    }

    public void setPreInsFiles(List<ImportPreInsFile> preInsFiles) {
        this.preInsFiles = preInsFiles;
    }
}
