// Stand-in for the platform's element listener of name-combination controls: kept by the designer with its view.
package kd.bos.ext.form.control.events;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.CreateUIElemntListener;

public class NameCombineCreateUIElemntListener implements CreateUIElemntListener {
    private final IFormView view;

    public NameCombineCreateUIElemntListener(IFormView view) {
        this.view = view;
    }
}
