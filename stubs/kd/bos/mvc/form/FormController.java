// Stand-in for the platform's form controller: opens the designer of a form in a new tab of its view.
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class FormController implements IFormController {
    private final FormView view;

    public FormController(FormView view) {
        this.view = view;
    }

    @Override
    public void showDesigner(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("FormDesignerPlugin");
        p.setCustomParam("number", formId);
        p.setCustomParam("id", kd.bos.metadata.dao.MetadataDao.getIdByNumber(formId, kd.bos.metadata.dao.MetaCategory.Form));
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(p);
    }
}
