// Stand-in for the platform's built filter: the fields a row may compare to, and the filter text.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterObject {
    final List<FilterField> compareFields = new ArrayList<>();
    String filter;

    public void addCompareFileds(List<FilterField> fields) {
        compareFields.addAll(fields);
    }

    public String getFilter() {
        return filter;
    }
}
