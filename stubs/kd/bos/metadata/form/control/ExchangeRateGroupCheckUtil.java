// Stand-in for the platform's exchange-rate group check: every exchange-rate group control of the
// form must name its rate field ("ExRateField"); a blank one is reported on the entity.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class ExchangeRateGroupCheckUtil {
    public static void checkExchangeRateGroupField(FormMetadata form, EntityMetadata entity) {
        for (ControlAp<?> ap : form.getItems()) {
            if ("ExchangeRateGroupAp".equals(ap.getProperty("ControlType")) && ap.getProperty("ExRateField") == null) {
                ErrorInfo e = new ErrorInfo();
                e.setLevel(2);
                e.setPropertyName("ExRateField");
                e.setItemId(ap.getId());
                e.setError(ap.getKey() + ": ExRateField");
                entity.addError(e);
            }
        }
    }
}
