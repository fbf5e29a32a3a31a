// Stand-in for the platform's pre-installed import template file: its url and whether it is offered.
package kd.bos.metadata.entity.operation;

public class ImportPreInsFile {
    private String file;
    private boolean enabled;

    public ImportPreInsFile(String file, boolean enabled) {
        this.file = file;
        this.enabled = enabled;
    }
}
