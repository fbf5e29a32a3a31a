// Stand-in for the platform's extension point of the designer's save: checks the metadata being saved.
package kd.bos.devportal.common.extplugin;

import kd.bos.devportal.common.extplugin.event.DesignerDataCheckEvent;

public interface IDesignerDataExtPlugin {
    void check(DesignerDataCheckEvent event);
}
