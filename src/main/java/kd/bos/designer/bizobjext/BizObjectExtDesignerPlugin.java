package kd.bos.designer.bizobjext;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The light-extension part of the form designer page: an extension is saved and published with
 * the test save and test deploy buttons instead of the save button.
 */
public class BizObjectExtDesignerPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		// Only the text "true" counts; a Boolean true parameter does not equal it and hides the
		// test buttons.
		boolean bizExt = "true".equals(getView().getFormShowParameter().getCustomParam("bizext"));
		getView().setVisible(bizExt, "testsave", "testdeploy");
		if (bizExt) {
			// Outside an extension, the save button is left as it is.
			getView().setVisible(Boolean.FALSE, "save");
		}
	}
}
