// Stand-in for the platform's decimal list column.
package kd.bos.metadata.list;

public class DecimalListColumnAp extends ListColumnAp {
}
