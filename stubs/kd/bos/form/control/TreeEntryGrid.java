// Stand-in for the platform's tree entry grid: an entry grid whose rows nest by parent; collapsing is recorded.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public void setCollapse(boolean collapse) {
        view.record("setCollapse", "key", key, "collapse", collapse);
    }
}
