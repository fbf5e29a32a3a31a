// Stand-in for the platform's show parameter of a mobile bill: its bill type, form configuration and added plug-ins.
package kd.bos.bill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;

public class MobileBillShowParameter extends FormShowParameter {
    private String billTypeId;
    private FormConfig formConfig;
    private final List<String> custPlugins = new ArrayList<>();

    /** The form's configuration, read from the form metadata when none was set. */
    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = FormMetadataCache.getFormConfig(getFormId());
        }
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public String getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(String billTypeId) {
        this.billTypeId = billTypeId;
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }
}
