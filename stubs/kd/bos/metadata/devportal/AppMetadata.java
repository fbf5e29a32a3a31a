// Stand-in for the platform's app metadata: name, number, inherit path and cloud of an app (its bos_devportal_bizapp row).
package kd.bos.metadata.devportal;

import kd.bos.metadata.AbstractMetadata;

public class AppMetadata extends AbstractMetadata {
    public String getNumber() {
        return str("Number");
    }

    public String getBizCloudID() {
        return str("BizCloudID");
    }
}
