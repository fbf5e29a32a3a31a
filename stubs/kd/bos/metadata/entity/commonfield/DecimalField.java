// Stand-in for the platform's decimal field: precision, scale, default and range.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;
import kd.bos.entity.SummaryToField;

public class DecimalField extends Field<Object> {
    public int getPrecision() {
        return num("Precision");
    }

    public int getScale() {
        return num("Scale");
    }

    public BigDecimal getDefValue() {
        return decimal("DefValue");
    }

    public String getMaxDataScope() {
        return str("MaxDataScope");
    }

    public String getMaxDataScopeMark() {
        return str("MaxDataScopeMark");
    }

    public String getMinDataScope() {
        return str("MinDataScope");
    }

    public String getMinDataScopeMark() {
        return str("MinDataScopeMark");
    }

    public SummaryToField getSummaryToField() {
        return (SummaryToField) props.get("SummaryToField");
    }
}
