// Stand-in for the platform's deploy file of a form: its text (the JSON array of the form's and entity's map forms).
package kd.bos.metadata.deploy;

public class DeployFile {
    private final String fileContent;

    public DeployFile(String fileContent) {
        this.fileContent = fileContent;
    }

    public String getFileContent() {
        return fileContent;
    }
}
