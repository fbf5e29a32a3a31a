// Stand-in for the platform's operation parameter: export plug-ins and the exported entry.
package kd.bos.metadata.entity.operation;

public class ExportEntryParam extends OperationParameter {
    private String plugins;
    private Object entryId;

    public void setPlugins(String plugins) {
        this.plugins = plugins;
    }

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }
}
