// Stand-in for the platform's amount field: precision and scale from its currency setting.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;

public class AmountField extends DecimalField {
    public int getPrecisionByPrecisionType() {
        return num("PrecisionByPrecisionType");
    }

    public int getScaleByPrecisionType() {
        return num("ScaleByPrecisionType");
    }
}
