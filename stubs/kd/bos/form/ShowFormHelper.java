// Stand-in for the platform's show-form helper: the parameter of a list form opened to pick rows.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean isLookUp) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(formId);
        p.setCustomParam("ismulti", isMultiSelect);
        p.setLookUp(isLookUp);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
