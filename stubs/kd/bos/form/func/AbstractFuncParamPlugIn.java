// Stand-in for the platform's base of function parameter forms: the function id (custom param "funcId"),
// the variable tree of the entity (custom param "entitynumber", else the first of "entityItems"), and the
// form's "ok" operation, which checks the setting and returns it to the opener or shows what is missing.
package kd.bos.form.func;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.MemoryStore;

public abstract class AbstractFuncParamPlugIn extends AbstractFormPlugin {

    public String getFuncId() {
        return getView().getFormShowParameter().getCustomParam("funcId");
    }

    /** The fields of the entity the function works on, under one root node; null when there is no entity. */
    @SuppressWarnings("unchecked")
    public TreeNode getVarNodes() {
        Object entity = getView().getFormShowParameter().getCustomParam("entitynumber");
        List<Map<String, Object>> items = getView().getFormShowParameter().getCustomParam("entityItems");
        if (entity == null && items != null && !items.isEmpty()) {
            entity = items.get(0).get("Key");
        }
        if (entity == null) {
            return null;
        }
        TreeNode root = new TreeNode("", entity.toString(), entity.toString());
        for (IDataEntityProperty p : MemoryStore.get().typeOf(entity.toString()).getProperties()) {
            root.addChild(new TreeNode(root.getId(), root.getId() + "." + p.getName(), p.getName()));
        }
        return root;
    }

    public abstract Boolean checkSetting(StringBuilder msgBuilder);

    public abstract String getSetting();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if (!"ok".equals(((FormOperate) e.getSource()).getOperateKey())) {
            return;
        }
        StringBuilder msg = new StringBuilder();
        if (!Boolean.TRUE.equals(checkSetting(msg))) {
            getView().showTipNotification(msg.toString());
            e.setCancel(true);
            return;
        }
        getView().returnDataToParent(getSetting());
        getView().close();
    }
}
