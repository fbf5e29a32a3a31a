// Stand-in for the platform's function picker: opens the function setting form (modal) over the function types and the
// field tree; what it returns goes to the close callback.
package kd.bos.form.func;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FuncSettingHelper {
    public static void show(FunctionTypes types, List<Map<String, Object>> entityItems, TreeNode fieldTree, Object options,
            IFormView view, CloseCallBack callBack) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("ide_funcsetting");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("functionTypes", types.getIds());
        p.setCustomParam("entityItems", entityItems);
        p.setCustomParam("fieldTree", SerializationUtils.toJsonString(fieldTree));
        p.setCloseCallBack(callBack);
        view.showForm(p);
    }
}
