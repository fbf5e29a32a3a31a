// Stand-in for the platform's compare type of a filter column: the types this stand-in offers, some comparing to a field.
package kd.bos.entity.filter;

import java.util.Arrays;
import java.util.List;

public class CompareTypeDto {
    /** The compare types: the operator is the id without its "FIELD" prefix, which marks a comparison to a field. */
    public static final List<CompareTypeDto> ALL = Arrays.asList(new CompareTypeDto("="), new CompareTypeDto("<>"),
            new CompareTypeDto("like"), new CompareTypeDto("FIELD="), new CompareTypeDto("FIELD<>"));

    private final String id;

    public CompareTypeDto(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isFieldCompare() {
        return id.startsWith("FIELD");
    }

    public String getOperator() {
        return id.replace("FIELD", "");
    }
}
