// Stand-in for the platform's list of validation types.
package kd.bos.metadata.entity.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationTypes {
    private final List<ValidationType> types = new ArrayList<>();

    public List<ValidationType> getTypes() {
        return types;
    }
}
