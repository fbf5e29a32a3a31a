// Stand-in for the platform's function packet (business unit) of an app: its id and name.
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppFunctionPacketElement {
    private final String id;
    private final LocaleString name;

    public AppFunctionPacketElement(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }
}
