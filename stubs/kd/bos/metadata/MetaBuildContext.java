// Stand-in for the platform's metadata build context: whether the form is built as a new page.
package kd.bos.metadata;

public class MetaBuildContext {
    private boolean newPage;

    public boolean isNewPage() {
        return newPage;
    }

    public void setNewPage(boolean newPage) {
        this.newPage = newPage;
    }
}
