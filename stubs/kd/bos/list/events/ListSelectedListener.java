// Stand-in for the platform's listener of ended list selections.
package kd.bos.list.events;

public interface ListSelectedListener {
    void endSelect(EndSelectEvent event);
}
