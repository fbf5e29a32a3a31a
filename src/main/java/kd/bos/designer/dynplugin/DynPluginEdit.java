/*
 * Drives the edit form for a dynamic plugin record. Role decides which interface types are
 * offered, interface type plus client decide the event method list, and role also shows or clears
 * client. These combos are rebuilt on bind and on each change. The description and code text are
 * kept in the model as JSON maps under "text", copied into the Markdown and code editors on bind
 * and copied back before save, when number_pk and a missing id are also set. Save and delete are
 * refused when the record's isv differs from the current developer's id.
 */
package kd.bos.designer.dynplugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.dynplugin.FormDynamicProxyPluginFactory;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

public class DynPluginEdit extends AbstractBasePlugIn {
    private static final Log log = LogFactory.getLog(DynPluginEdit.class);
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /**
     * Role values, compared as literals below: "1" offers form, bill and list interface types
     * together with a client choice, while "2" offers only interface type "4" and no client.
     */
    public static final String LAYOUT_ROLE = "1";
    public static final String ENTITY_ROLE = "2";
    private static final String OPTYPE_SAVE = "save";
    private static final String OPTYPE_NEW = "new";
    private static final String OPTYPE_COPY = "copy";
    private static final String OPTYPE_DELETE = "delete";
    private static final String BAR_DELETE = "bar_delete";
    private static final String BAR_SAVE = "bar_save";
    /**
     * The class path is kept in the field "number", while KEY_NUMBER points to "number_pk", the
     * composite key built in updateValBeforeSave.
     */
    private static final String KEY_CLASSNAME = "number";
    private static final String KEY_CLASSNAME_TS = "number_ts";
    private static final String KEY_NUMBER = "number_pk";
    private static final String KEY_NAME = "name";
    private static final String KEY_ROLE = "role";
    private static final String KEY_INTERFACETYPE = "interfacetype";
    private static final String KEY_CLIENT = "client";
    private static final String KEY_ISV = "isv";
    private static final String KEY_EVENTMETHOD = "eventmethod";
    private static final String KEY_PLUGINDESC_TAG = "plugindesc_tag";
    private static final String KEY_PLUGINDESC_MD = "plugindesc_md";
    private static final String KEY_PLUGINCODE_TAG = "plugincode_tag";
    private static final String KEY_PLUGINCODE_JS = "plugincode_js";
    private static final String KEY_TEXT = "text";

    public DynPluginEdit() {
    }

    /**
     * New records are stamped with the current developer id, so the check in doOperationValidate
     * passes for them.
     */
    public void afterCreateNewData(EventObject e) {
        this.setCurrentIsv();
    }

    /**
     * Save and delete are cancelled for another developer's record; the editor contents are
     * written back to the model only when a save goes ahead, so a cancelled save changes nothing.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        if (StringUtils.equals("save", op.getType()) || StringUtils.equals("delete", op.getType())) {
            boolean check = this.doOperationValidate();
            if (!check) {
                args.setCancel(true);
                return;
            }
        }

        if (StringUtils.equals("save", op.getType())) {
            this.updateValBeforeSave();
        }

    }

    /**
     * A copy is re-stamped with the current developer id; setDataChanged(false) keeps that stamp
     * from marking the copy as edited, and setClientVal applies client visibility and default for
     * the copied role.
     */
    public void afterCopyData(EventObject e) {
        this.setCurrentIsv();
        this.getModel().setDataChanged(false);
        this.setClientVal();
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // These fields hold JSON such as {"text":"..."}; a blank field or a map without "text"
        // shows as an empty editor.
        String sampleJson = (String)this.getModel().getValue("plugindesc_tag");
        String sampleText = null;
        if (StringUtils.isNotBlank(sampleJson)) {
            Map<String, String> sampleContext = (Map)SerializationUtils.fromJsonString(sampleJson, Map.class);
            sampleText = (String)sampleContext.get("text");
        }

        if (sampleText == null) {
            sampleText = "";
        }

        Markdown md = (Markdown)getView().getControl("plugindesc_md");
        md.setText(sampleText);
        String codeJson = (String)this.getModel().getValue("plugincode_tag");
        String codeText = null;
        if (StringUtils.isNotBlank(codeJson)) {
            Map<String, String> sampleContext = (Map)SerializationUtils.fromJsonString(codeJson, Map.class);
            codeText = (String)sampleContext.get("text");
        }

        if (codeText == null) {
            codeText = "";
        }

        CodeEdit code = (CodeEdit)getView().getControl("plugincode_js");
        code.setText(codeText);
        // Combos are rebuilt from the stored role, interface type and client so the stored values
        // have matching items; a null role is passed as "", which setInterfacetypeComboItems
        // ignores.
        String role = this.getModel().getValue("role") == null ? "" : (String)this.getModel().getValue("role");
        this.setInterfacetypeComboItems(role);
        String interfacetype = this.getModel().getValue("interfacetype") == null ? "" : (String)this.getModel().getValue("interfacetype");
        String client = this.getModel().getValue("client") == null ? "" : (String)this.getModel().getValue("client");
        this.setEventmethodComboItems(interfacetype, client);
        //所有的方法标识业务插件（插入ALL节点）不允许操作这些按钮
        String eventmethod = this.getModel().getValue("eventmethod") == null ? "" : (String)this.getModel().getValue("eventmethod");
        if ("ALL".equals(eventmethod)){
            this.getView().setVisible(false, new String[]{"bar_new", "bar_delete", "bar_save"});
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        // Only after new or copy are the type fields and the delete and save buttons enabled
        // again, undoing the locking done in afterLoadData.
        if (!StringUtils.equals("new", op.getType()) && !StringUtils.equals("copy", op.getType())) {
            return;
        } else {
            this.getView().setEnable(true, new String[]{"role", "interfacetype", "eventmethod", "client", "bar_delete", "bar_save"});
        }
    }

    public void afterLoadData(EventObject e) {
        // A loaded record of another developer gets its delete and save buttons disabled, and the
        // four type fields are locked for every loaded record.
        if (!this.isCurrentIsv()) {
            this.getView().setEnable(false, new String[]{"bar_delete", "bar_save"});
        }

        this.getView().setEnable(false, new String[]{"role", "interfacetype", "eventmethod", "client"});
        this.setClientVal();
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change entry is read, and a null new value is ignored entirely.
        Object value = e.getChangeSet()[0].getNewValue();
        String key = e.getProperty().getName();
        if (value != null) {
            if ("role".equals(key)) {
                this.setInterfacetypeComboItems(value.toString());
                // Role "2" forces interface type "4", the only item its list offers; under role
                // "1" a blank or "4" value, which that list does not offer, is replaced with "1".
                if ("2".equals(value.toString())) {
                    this.getModel().setValue("interfacetype", "4");
                } else {
                    String interfacetype = this.getModel().getValue("interfacetype") == null ? "" : (String)this.getModel().getValue("interfacetype");
                    if (StringUtils.isBlank(interfacetype) || "4".equals(interfacetype)) {
                        this.getModel().setValue("interfacetype", "1");
                    }
                }

                this.setClientVal();
            } else if ("interfacetype".equals(key) || "client".equals(key)) {
                // Event methods are reloaded only when both client and interface type are set, but
                // the chosen event method is cleared on every such change, so a method picked for
                // the old combination is not kept.
                String client = this.getModel().getValue("client") == null ? "" : (String)this.getModel().getValue("client");
                String interfacetype = this.getModel().getValue("interfacetype") == null ? "" : (String)this.getModel().getValue("interfacetype");
                if (StringUtils.isNotBlank(client) && StringUtils.isNotBlank(interfacetype)) {
                    this.setEventmethodComboItems(interfacetype, client);
                }

                this.getModel().setValue("eventmethod", "");
                this.setClientVal();
            }

        }
    }

    private void setEventmethodComboItems(String interfacetype, String client) {
        List<ComboItem> combolist = null;
        // Each returned Method becomes one item whose caption and value are both the method name;
        // an empty result yields an empty combo.
        List<Method> eventmethodList = FormDynamicProxyPluginFactory.getEventmethodList(interfacetype, client);
        if (CollectionUtils.isEmpty(eventmethodList)) {
            combolist = new ArrayList(0);
        } else {
            combolist = new ArrayList(eventmethodList.size());
            Iterator iterator = eventmethodList.iterator();

            while(iterator.hasNext()) {
                Method method = (Method)iterator.next();
                combolist.add(new ComboItem(new LocaleString(method.getName()), method.getName()));
            }
        }

        this.resetComboItems("eventmethod", combolist);
    }

    private void setInterfacetypeComboItems(String role) {
        // An empty role leaves the interfacetype combo as it is, and a role other than "1" or "2"
        // sets it to no items.
        if (StringUtils.isEmpty(role)) {
            return;
        } else {
            List<ComboItem> combolist = new ArrayList(3);
            if ("1".equals(role)) {
                combolist.add(new ComboItem(new LocaleString(ResManager.loadKDString("表单插件", "DynPluginEdit_0", "bos-designer-plugin", new Object[0])), "1"));
                combolist.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据插件", "DynPluginEdit_1", "bos-designer-plugin", new Object[0])), "2"));
                combolist.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表插件", "DynPluginEdit_2", "bos-designer-plugin", new Object[0])), "3"));
            } else if ("2".equals(role)) {
                combolist.add(new ComboItem(new LocaleString(ResManager.loadKDString("操作插件", "DynPluginEdit_3", "bos-designer-plugin", new Object[0])), "4"));
            }

            this.resetComboItems("interfacetype", combolist);
        }
    }

    private void resetComboItems(String key, List<ComboItem> combolist) {
        ComboEdit comboEdit = (ComboEdit)this.getControl(key);
        // Items are copied into a new list, so the "ALL" item appended below never goes into the
        // caller's list.
        List<ComboItem> newCombolist = new ArrayList(combolist.size());
        combolist.forEach((obj) -> {
            ComboItem comboItem = new ComboItem(obj.getCaption(), obj.getValue());
            newCombolist.add(comboItem);
        });
        // While the record's event method is "ALL", an "ALL" item is appended to whichever combo
        // is being reset, so that stored value still has a matching item.
        String eventmethod = this.getModel().getValue("eventmethod") == null ? "" : (String)this.getModel().getValue("eventmethod");
        if ("ALL".equals(eventmethod)){
            newCombolist.add(new ComboItem(new LocaleString("ALL"), "ALL"));
        }
        comboEdit.setComboItems(newCombolist);
    }

    private void updateValBeforeSave() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Markdown md = (Markdown)getView().getControl("plugindesc_md");
        String sampleText = md.getText();
        // Editor contents are wrapped as {"text": ...} JSON, the same shape afterBindData reads
        // back.
        Map<String, String> sampleContext = new HashMap<>();
        sampleContext.put("text", sampleText);
        this.getModel().setValue("plugindesc_tag", SerializationUtils.toJsonString(sampleContext));
        CodeEdit js = (CodeEdit)getView().getControl("plugincode_js");
        String jsText = js.getText();
        Map<String, String> codeContext = new HashMap<>();
        codeContext.put("text", jsText);
        this.getModel().setValue("plugincode_tag", SerializationUtils.toJsonString(codeContext));
        String eventmethod = this.getModel().getValue("eventmethod") == null ? "" : (String)this.getModel().getValue("eventmethod");
        // The name field always mirrors the event method.
        this.getModel().setValue("name", eventmethod);
        String classname = this.getModel().getValue("number") == null ? "" : (String)this.getModel().getValue("number");
        //前后去空格
        if (StringUtils.isNotEmpty(classname)){
            this.getModel().setValue("number", classname.trim());
            this.getModel().setValue("number_ts", classname.trim());
        }
        // A null or zero primary key means the record has no id yet, so one is generated and set
        // before it is used in number_pk.
        long id = dataEntity.getPkValue() == null ? 0L : (Long)dataEntity.getPkValue();
        if (id == 0L) {
            id = ID.genLongId();
            dataEntity.set("id", id);
        }

        // Example: number " kd/demo/MyPlugin.ts " with event method afterBindData and id 1001
        // stores number "kd/demo/MyPlugin.ts" and number_pk "MyPlugin_afterBindData_1001"; a blank
        // number gives "_afterBindData_1001".
        classname = getNumberByClassName(classname.trim());
        this.getModel().setValue("number_pk", classname + "_" + eventmethod + "_" + id);
    }

    private boolean doOperationValidate() {
        if (!this.isCurrentIsv()) {
            this.getView().showTipNotification(ResManager.loadKDString("请勿操作非本开发商的插件。", "DynPluginEdit_4", "bos-designer-plugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    private boolean isCurrentIsv() {
        // Compares the record's isv field with the current developer id from ISVService.
        String currentIsv = ISVService.getISVInfo().getId();
        String isv = (String)this.getModel().getValue("isv");
        if (!StringUtils.equals(isv, currentIsv)) {
            return false;
        } else {
            return true;
        }
    }

    private void setCurrentIsv() {
        String currentIsv = ISVService.getISVInfo().getId();
        this.getModel().setValue("isv", currentIsv);
    }

    private void setClientVal() {
        // Role "1" shows client and defaults an empty client to "1"; role "2" hides client and
        // empties it; any other role changes nothing.
        String role = this.getModel().getValue("role") == null ? "" : (String)this.getModel().getValue("role");
        if ("1".equals(role)) {
            this.getView().setVisible(true, new String[]{"client"});
            String client = this.getModel().getValue("client") == null ? "" : (String)this.getModel().getValue("client");
            if (StringUtils.isEmpty(client)) {
                this.getModel().setValue("client", "1");
            }
        } else if ("2".equals(role)) {
            this.getView().setVisible(false, new String[]{"client"});
            this.getModel().setValue("client", "");
        }

    }

    /**
     * Reduces a class path to a bare name: it strips a trailing ".ts", then everything up to the
     * last "/", then everything up to the last ".". For example, "kd/demo/MyPlugin.ts" and
     * "kd.demo.MyPlugin" both give "MyPlugin", and blank input returns "".
     */
    public static String getNumberByClassName(String className) {
        if (StringUtils.isNotBlank(className)) {
            // 去掉后缀
            if (className.endsWith(".ts")){
                className = className.substring(0, className.lastIndexOf(".ts"));
            }
            // 去掉包路径
            if (className.lastIndexOf("/") != -1) {
                className = className.substring(className.lastIndexOf("/") + 1);
            }
            // 去掉类路径
            if (className.lastIndexOf(".") != -1) {
                className = className.substring(className.lastIndexOf(".") + 1);
            }
            return className;
        } else {
            return "";
        }
    }
}
