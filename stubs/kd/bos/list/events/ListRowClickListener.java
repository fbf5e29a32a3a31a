// Stand-in for the platform's listener of row clicks in a list.
package kd.bos.list.events;

public interface ListRowClickListener {
}
