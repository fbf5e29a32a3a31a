/*
 * Backs the bill editor that binds a dynamic plugin's event method to a form. The chosen plugin
 * record supplies an interface type, a client and an event method. These decide which forms the
 * form picker offers, whether the operation key is required, and whether the run condition field
 * is shown. Changing the plugin clears the form, and changing the form clears the operation key,
 * run condition and effect fields that depend on it. Save and delete go ahead only when the
 * record's isv equals the current ISV id, and save also builds the record number. Two modal child
 * pages, operation selection and condition editing, return their results through closedCallBack
 * under their own action ids.
 */
package kd.bos.designer.dynplugin;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.dynplugin.EntityDynamicProxyPluginFactory;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.dynplugin.FormDynamicProxyPluginFactory;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.annotations.BillPluginMethod;
import kd.bos.form.plugin.annotations.FormPluginMethod;
import kd.bos.form.plugin.annotations.MobBillPluginMethod;
import kd.bos.form.plugin.annotations.MobFormPluginMethod;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 动态事件编辑页 form
 */
public class DynPluginBindEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
  /**
   * Used only to log a failure while opening the condition page.
   */
  private static final Log log = LogFactory.getLog(DynPluginBindEdit.class);
  /**
   * Resource group passed to ResManager for every localized message in this class.
   */
  private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
  /** 保存操作编码 */
  private static final String OPTYPE_SAVE = "save";
  /** 新增操作编码 */
  private static final String OPTYPE_NEW = "new";
  /** 复制操作编码 */
  private static final String OPTYPE_COPY = "copy";
  /** 删除操作编码 */
  private static final String OPTYPE_DELETE = "delete";
  /** 删除按钮编码 */
  private static final String BAR_DELETE = "bar_delete";
  /** 保存按钮编码 */
  private static final String BAR_SAVE = "bar_save";
  /** 插件Key */
  private static final String KEY_DYNPLUGIN = "dynplugin";
  /** 表单元数据ID Key */
  private static final String KEY_OBJECTTYPEID = "objecttype";
  /** 编号 Key */
  private static final String KEY_NUMBER = "number";
  /** 编号中 主键 Key */
  private static final String KEY_NUMBER_PK = "number_pk";
  /** 插件接口类型 Key */
  private static final String KEY_INTERFACETYPE = "interfacetype";
  /** 操作标识 Key */
  private static final String KEY_OPERATIONKEY = "operationkey";
  /** 插件事件 Key */
  private static final String KEY_EVENTMETHOD = "eventmethod";
  /** ISV 信息 Key */
  private static final String KEY_ISV = "isv";
  /** 客户端 (桌面端、移动端中) */
  private static final String KEY_CLIENT = "client";
  /** 插件类名 key */
  private static final String KEY_CLASSNAME = "number";
  /** 运行条件描述 key */
  private static final String KEY_RUNCONDITIONDESC = "runconditiondesc";
  /** 运行条件 key，存JSON格式的标记字段 */
  private static final String KEY_RUNCONDITION = "runcondition_tag";
  /** 生效字段 key */
  private static final String KEY_EFFECTFIELDS = "effectfields";
  /** 操作标识选择页面FormId */
  private static final String SELOPERATEPAGE_FORMID = "bos_seloperatepage";

  /**
   * Field that holds the form's model type, matched by the form picker filters.
   */
  private static final String MODELTYPE = "modeltype";

  /**
   * 注册事件监听
   *
   * @param e
   */
  public void registerListener(EventObject e) {
    // Clicks on these two fields open modal child pages; see click.
    this.addClickListeners(new String[]{KEY_RUNCONDITIONDESC, KEY_OPERATIONKEY});
    // The control may be absent from the view, so the picker filter is registered only when it
    // exists.
    BasedataEdit objecttype = (BasedataEdit) this.getView().getControl(KEY_OBJECTTYPEID);
    if (objecttype != null) {
      objecttype.addBeforeF7SelectListener(this);
    }
  }

  /**
   * 新增数据后，设置当前的 ISV
   *
   * @param e
   */
  public void afterCreateNewData(EventObject e) {
    // A new record is stamped with the current ISV so that the ISV check in beforeDoOperation lets
    // it be saved.
    this.setCurrentIsv();
  }

  /**
   * 保存、删除前执行校验。非本isv插件不能保存、删除
   *
   * @param args
   */
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    // Because of the short-circuit, doOperationValidate and its tip run only for save and delete;
    // every other operation passes through untouched.
    super.beforeDoOperation(args);
    FormOperate op = (FormOperate) args.getSource();
    if ((!StringUtils.equals(OPTYPE_SAVE, op.getType())
        && !StringUtils.equals(OPTYPE_DELETE, op.getType())) || this.doOperationValidate()) {
      // 保存前生成编号：表单编号_插件编号_事件方法_主键
      if (StringUtils.equals(OPTYPE_SAVE, op.getType())) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Object objecttypeid = this.getModel().getValue(KEY_OBJECTTYPEID);
        if (objecttypeid instanceof DynamicObject) {
          Object number = ((DynamicObject) objecttypeid).get(KEY_NUMBER);
          Object dynplugin = this.getModel().getValue(KEY_DYNPLUGIN);
          if (dynplugin instanceof DynamicObject) {
            // A null or zero key marks a record that has never been saved.
            long id = dataEntity.getPkValue() == null ? 0L : (Long) dataEntity.getPkValue();
            if (id == 0L) {
              // The new key is written to the entity before the number is built, so the number's
              // suffix matches the key that is saved. For example, form number demo_bill, class
              // part MyPlugin, event afterLoadData and id 123 give
              // demo_bill_MyPlugin_afterLoadData_123.
              id = ID.genLongId();
              dataEntity.set("id", id);
            }
            // A null event method ends up as the text null inside the number, through string
            // concatenation.
            Object eventmethod = ((DynamicObject) dynplugin).get(KEY_EVENTMETHOD);
            String classname = ((DynamicObject) dynplugin).get(KEY_CLASSNAME) == null ? ""
                : (String) ((DynamicObject) dynplugin).get(KEY_CLASSNAME);
            classname = DynPluginEdit.getNumberByClassName(classname);
            this.getModel().setValue(KEY_NUMBER,
                number + "_" + classname + "_" + eventmethod + "_" + id);
          }
        }
      }
    } else {
      // The tip has already been shown by doOperationValidate; cancelling stops the save or
      // delete.
      args.setCancel(true);
    }
  }

  /***
   * 新增、复制后激活删除、保存按钮。
   */
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    FormOperate op = (FormOperate) args.getSource();
    if (StringUtils.equals(OPTYPE_NEW, op.getType())
        || StringUtils.equals(OPTYPE_COPY, op.getType())) {
      // Re-enables the buttons that afterLoadData may have disabled while another ISV's record was
      // shown.
      this.getView().setEnable(true, new String[]{BAR_DELETE, BAR_SAVE});
    }
  }

  /**
   * 复制数据，设置当前的 isv，刷新页面控件状态
   *
   * @param e
   */
  public void afterCopyData(EventObject e) {
    // The copy takes the current ISV so that it can be saved, and setPageInfo reapplies the rules
    // of the copied plugin.
    this.setCurrentIsv();
    this.setPageInfo();

    // Clears the changed flag raised by the setValue calls above, so the fresh copy is not counted
    // as a user edit.
    getModel().setDataChanged(false);
  }

  /**
   * 加载数据后，判断是否为非当前开发商的插件，如果是，则禁用保存、删除按钮。
   *
   * @param e
   */
  public void afterLoadData(EventObject e) {
    // Disabling the buttons only guides the user; beforeDoOperation still checks the ISV again.
    if (!isCurrentIsv()) {
      this.getView().setEnable(false, new String[]{BAR_DELETE, BAR_SAVE});
    }

    this.setPageInfo();

    // 运行条件，被选择后，产生两个字段：文本（前台）和JSON（以 _tag 结尾），需进行组装
    String conditionJson = (String) this.getModel().getValue(KEY_RUNCONDITION);
    this.receiveCondition(conditionJson, KEY_RUNCONDITION, KEY_RUNCONDITIONDESC);

    // Resets the changed flag raised by filling in the description while loading.
    getModel().setDataChanged(false);
  }

  /**
   * 属性值变更监听
   *
   * @param e
   */
  public void propertyChanged(PropertyChangedArgs e) {
    String key = e.getProperty().getName();
    if (KEY_DYNPLUGIN.equalsIgnoreCase(key)) {
      // The forms the picker allows depend on the plugin's interface type and client, so an
      // earlier form choice is dropped and the field rules are reapplied.
      this.getModel().setValue(KEY_OBJECTTYPEID, "");
      this.setPageInfo();
    } else if (KEY_OBJECTTYPEID.equalsIgnoreCase(key)) {
      // The operation key, condition and effect fields all refer to the chosen form's entity, so
      // they are reset when the form changes.
      this.getModel().setValue(KEY_OPERATIONKEY, "");
      this.getModel().setValue(KEY_RUNCONDITION, "");
      this.getModel().setValue(KEY_RUNCONDITIONDESC, "");
      this.getModel().setValue(KEY_EFFECTFIELDS, "");
    } else if (KEY_RUNCONDITIONDESC.equalsIgnoreCase(key)) {
      String conditionJsondesc = (String) this.getModel().getValue(KEY_RUNCONDITIONDESC);
      // Emptying the description also empties the stored JSON, keeping the two fields paired.
      if (StringUtils.isEmpty(conditionJsondesc)) {
        this.getModel().setValue(KEY_RUNCONDITION, "");
      }
    }
  }

  /**
   * 点击监听
   *
   * @param evt
   */
  public void click(EventObject evt) {
    Control control = (Control) evt.getSource();
    String key = control.getKey();
    switch (key) {
      case KEY_OPERATIONKEY:
        Object objecttype = this.getModel().getValue(KEY_OBJECTTYPEID);
        // Nothing opens until a form is chosen. The entity id may be empty when no entity number
        // is found, and the callback action id matches the branch in closedCallBack.
        if (objecttype instanceof DynamicObject) {
          FormShowParameter parameter = new FormShowParameter();
          parameter.getOpenStyle().setShowType(ShowType.Modal);
          parameter.setFormId(SELOPERATEPAGE_FORMID);
          parameter.setCustomParam("entityId", getEntityNumber((DynamicObject) objecttype));
          parameter.setCloseCallBack(new CloseCallBack(this, SELOPERATEPAGE_FORMID));
          this.getView().showForm(parameter);
        }
        break;
      case KEY_RUNCONDITIONDESC:
        // The description key doubles as the callback action id for the condition page.
        ruleCondition(KEY_RUNCONDITIONDESC);
        break;
      default:
    }
  }

  /**
   * 选择表单元数据前，按插件接口类型和客户端组装过滤条件，只允许当前开发商的元数据。
   *
   * @param e
   */
  public void beforeF7Select(BeforeF7SelectEvent e) {
    IDataEntityProperty prop = e.getProperty();
    // Only the form picker is filtered; other pickers keep their default filters.
    if (KEY_OBJECTTYPEID.equalsIgnoreCase(prop.getName())) {
      Object dynplugin = this.getModel().getValue(KEY_DYNPLUGIN);
      // An interface type or client outside the branches below adds nothing, and neither does an
      // empty plugin.
      List<QFilter> qFilterList = new ArrayList<>();

      if (dynplugin instanceof DynamicObject) {
        String interfacetype = ((DynamicObject) dynplugin).get(KEY_INTERFACETYPE) == null ? ""
            : (String) ((DynamicObject) dynplugin).get(KEY_INTERFACETYPE);
        String client = ((DynamicObject) dynplugin).get(KEY_CLIENT) == null ? ""
            : (String) ((DynamicObject) dynplugin).get(KEY_CLIENT);
        // 基础数据类型，获取基础数据的所有单据插件
        if (StringUtils.equalsIgnoreCase("4", interfacetype)) {
          qFilterList.add(QFilter.of("id = basedatafield"));
          qFilterList.add(new QFilter(MODELTYPE, "in",
              new String[]{"MobileBillFormModel", "BillFormModel", "BaseFormModel"}));
        }
        // 动态表单 获取动态表单、移动动态表单
        else if (StringUtils.equalsIgnoreCase("1", interfacetype)) {
          // 2：移动端
          if ("2".equals(client)) {
            qFilterList.add(new QFilter(MODELTYPE, "in", new String[]{"MobileFormModel"}));
          } else {
            qFilterList.add(new QFilter(MODELTYPE, "in", new String[]{"DynamicFormModel"}));
          }
        }
        // 表单控制插件：桌面：获取单据插件、基础资料插件 移动：获取移动单据插件、单据插件、基础资料插件
        else if (StringUtils.equalsIgnoreCase("2", interfacetype)) {
          if ("2".equals(client)) {
            qFilterList.add(new QFilter(MODELTYPE, "in", new String[]{"MobileBillFormModel",
                "BillFormModel", "BaseFormModel"}));
          } else {
            qFilterList.add(new QFilter(MODELTYPE, "in", new String[]{"BillFormModel",
                "BaseFormModel"}));
          }
        }
        // 列表控制插件：桌面端：获取单据插件、基础资料插件 移动端：获取移动列表插件、单据插件、基础资料插件
        else if (StringUtils.equalsIgnoreCase("3", interfacetype)) {
          if ("2".equals(client)) {
            qFilterList.add(new QFilter(MODELTYPE, "in", new String[]{"MobileListModel",
                "BillFormModel", "BaseFormModel"}));
          } else {
            qFilterList.add(new QFilter(MODELTYPE, "in",
                new String[]{"BillFormModel", "BaseFormModel"}));
          }
        }
      }
      // The always-false filter makes the picker list empty instead of unfiltered when no model
      // type applies.
      if (CollectionUtils.isEmpty(qFilterList)) {
        qFilterList.add(QFilter.of("1!=1"));
      } else {
        // 排除指定业务云下的应用以及指定应用的表单
        List<Object> noCodeAppIds = null;
        // Loads the apps of one fixed business cloud so that their forms, and those of one further
        // fixed app id, can be left out.
        Map<Object, DynamicObject> appsMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id",
            new QFilter[]{new QFilter("bizcloud", "=", "2HGKCE94QELW")});
        // Sized for the loaded apps plus the one extra id added below; a null result still leaves
        // room for that id.
        if (appsMap != null) {
          noCodeAppIds = new ArrayList<>(appsMap.size() + 1);

          for (DynamicObject obj : appsMap.values()) {
            noCodeAppIds.add(obj.getPkValue());
          }
        } else {
          noCodeAppIds = new ArrayList<>(1);
        }
        noCodeAppIds.add("2HGKTA7HH43C");

        qFilterList.add(new QFilter("bizappid", "not in", noCodeAppIds.toArray()));
        // The picker also shows only forms owned by the current ISV.
        qFilterList.add(new QFilter("isv", "=", ISVService.getISVInfo().getId()));
      }
      // Assumes the picker opens as a list; these filters are added to the filters already on it.
      ListShowParameter lsp = (ListShowParameter) e.getFormShowParameter();
      lsp.getListFilterParameter().getQFilters().addAll(qFilterList);
    }
  }

  /**
   * 子页面关闭回调：接收运行条件或选择的操作标识。
   */
  public void closedCallBack(ClosedCallBackEvent e) {
    // A closed child page with no result leaves every field unchanged.
    if (e.getReturnData() == null) {
      return;
    }
    if (KEY_RUNCONDITIONDESC.equals(e.getActionId())) {
      String conditionJson = (String) e.getReturnData();
      // Same handling as afterLoadData: the JSON is stored and its description text filled in.
      this.receiveCondition(conditionJson, KEY_RUNCONDITION, KEY_RUNCONDITIONDESC);
    } else if (SELOPERATEPAGE_FORMID.equals(e.getActionId())) {
      // Only a non-null selected operation overwrites the current operation key.
      Map<String, Object> ruleMap = (Map<String, Object>) e.getReturnData();
      if (ruleMap.get("returnDataSelectedOperation") != null) {
        this.getModel().setValue(KEY_OPERATIONKEY, ruleMap.get("returnDataSelectedOperation"));
      }
    }
  }

  /**
   * 操作验证，如果不是当前的 ISV，不能操作（保存、删除）
   */
  private boolean doOperationValidate() {
    // Shows a localized tip and returns false so that the caller cancels the operation.
    if (!isCurrentIsv()) {
      // 请勿操作非本开发商的插件。
      this.getView()
          .showTipNotification(
              ResManager.loadKDString("请勿操作非本开发商的插件。", "DynPluginEdit_4", BOS_DESIGNER_PLUGIN));
      return false;
    }
    return true;
  }

  /**
   * 判断是否为当前的 isv
   *
   * @return
   */
  private boolean isCurrentIsv() {
    String currentIsv = ISVService.getISVInfo().getId();
    // Compares the stored owner of the record with the id of the ISV that is currently logged in.
    String isv = (String) this.getModel().getValue(KEY_ISV);
    if (!StringUtils.equals(isv, currentIsv)) {
      return false;
    }
    return true;
  }

  /**
   * 设置当前的 isv
   */
  private void setCurrentIsv() {
    String currentIsv = ISVService.getISVInfo().getId();
    this.getModel().setValue(KEY_ISV, currentIsv);
  }

  /**
   * 设置控件显示或者隐藏
   */
  private void setPageInfo() {
    // With no plugin chosen, the operation key rule and the condition field's visibility stay as
    // they were.
    Object dynplugin = this.getModel().getValue(KEY_DYNPLUGIN);

    if (dynplugin instanceof DynamicObject) {
      String interfacetype = ((DynamicObject) dynplugin).getString(KEY_INTERFACETYPE);
      // Casts with no null check, so the operation key control must exist on the view.
      TextEdit textEdit = (TextEdit) this.getView().getControl(KEY_OPERATIONKEY);
      // The operation key is mandatory only for type "4"; other types make it optional again.
      textEdit.setMustInput(StringUtils.equals("4", interfacetype));

      // 显示隐藏条件描述
      String eventmethod = ((DynamicObject) dynplugin).getString(KEY_EVENTMETHOD);
      String client = ((DynamicObject) dynplugin).getString(KEY_CLIENT);

      // 接口支持运行条件，才设置显示
      if (isSupportConditionValid(interfacetype, client, eventmethod)) {
        this.getView().setVisible(true, new String[] {KEY_RUNCONDITIONDESC});
      } else {
        this.getView().setVisible(false, new String[] {KEY_RUNCONDITIONDESC});
      }
    }
  }

  /**
   * 打开条件选择页面，需要组装页面树形节点。
   *
   * @param condition
   */
  private void ruleCondition(String condition) {
    // The stored JSON is sent as the formula so that the condition page opens with the existing
    // condition.
    String conditionJson = (String) this.getModel().getValue(KEY_RUNCONDITION);
    String entitynumber = "";
    Object objecttype = this.getModel().getValue(KEY_OBJECTTYPEID);
    if (objecttype instanceof DynamicObject) {
      entitynumber = getEntityNumber((DynamicObject) objecttype);

      // A form whose metadata yields no entity number cannot supply fields, so the tip names its
      // id and stops.
      if (StringUtils.isBlank(entitynumber)) {
        this.getView().showTipNotification(String.format(
            ResManager.loadKDString("表单“%1$s”的实体元数据不存在。", "DynPluginEdit_6", BOS_DESIGNER_PLUGIN),
            ((DynamicObject) objecttype).getString("id")));
        return;
      }
    } else {
      this.getView().showTipNotification(
          ResManager.loadKDString("请先选择页面。", "DynPluginEdit_5", BOS_DESIGNER_PLUGIN));
      return;
    }

    try {
      // The field tree comes from the main entity only. Attachment and picture fields are
      // excluded, and the page is limited to header fields.
      MainEntityType mainType = EntityMetadataCache.getDataEntityType(entitynumber);
      HashSet<String> selectedEntity = new HashSet<>();
      selectedEntity.add(mainType.getName());

      BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
      parameter.getForbidClassTypes().add(AttachmentProp.class);
      parameter.getForbidClassTypes().add(PictureProp.class);
      parameter.getSelectedEntity().addAll(selectedEntity);

      TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
      String fldNodes = SerializationUtils.toJsonString(billTreeNode);

      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId("botp_condition");
      showParameter.getCustomParams().put("formula", conditionJson);
      showParameter.getCustomParams().put("entitynumber", entitynumber);
      showParameter.getCustomParams().put("onlyheadfield", String.valueOf(true));
      showParameter.getCustomParams().put("treenodes", fldNodes);
      // The callback action id is the description key, which closedCallBack matches.
      showParameter.setCloseCallBack(new CloseCallBack(this, condition));
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      this.getView().showForm(showParameter);
    } catch (Exception ex) {
      // Any failure while building the tree or opening the page is logged and turned into a
      // localized business exception.
      log.error("打开启用条件页面失败。", ex);
      throw new KDBizException(ResManager.loadKDString("打开启用条件页面失败。", "DynPluginEdit_7", BOS_DESIGNER_PLUGIN));
    }

  }

  /**
   * 获取表单实体标识
   *
   * @param objecttype 表单对象
   * @return
   */
  private String getEntityNumber(DynamicObject objecttype) {
    String entityNumber = "";
    // Reads the form metadata record by id. For type "2" with a masterid it reads the master
    // record instead, then returns its basedatafield.number, or "" when none is found.
    DynamicObject dynamicObject = BusinessDataServiceHelper
        .loadSingleFromCache(objecttype.getString("id"), "bos_formmeta");
    if (dynamicObject != null) {
      String masterid = dynamicObject.getString("masterid");
      String type = dynamicObject.getString("type");
      if("2".equals(type) && StringUtils.isNotEmpty(masterid)){
        dynamicObject = BusinessDataServiceHelper
                .loadSingleFromCache(masterid, "bos_formmeta");
      }
      if (dynamicObject != null) {
        String formEntityNumber = dynamicObject.getString("basedatafield.number");
        if (StringUtils.isNotEmpty(formEntityNumber)) {
          return formEntityNumber;
        }
      }
    }

    return entityNumber;
  }

  /**
   * 运行条件接收方法，处理以Json格式存储的公式，回填到公式字段和公式说明字段。
   *
   * @param conditionJson 公式
   * @param conditionFldKey 公式字段
   * @param descFldKey 公式说明字段
   */
  private void receiveCondition(String conditionJson, String conditionFldKey, String descFldKey) {
    // A blank condition leaves both fields untouched; otherwise the JSON is parsed into a
    // CRCondition for its description.
    if (StringUtils.isNotBlank(conditionJson)) {
      CRCondition condition =
          (CRCondition) SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
      this.getModel().setValue(conditionFldKey, conditionJson);
      this.getModel().setValue(descFldKey, condition.getExprDesc());

    }
  }

  /**
   * 接口是否支持运行条件。
   *
   * @param interfacetype 接口类型
   * @param client PC/mobile
   * @param eventmethod 接口名称
   * @return
   */
  private boolean isSupportConditionValid(String interfacetype, String client, String eventmethod) {
    // Any missing input means conditions are not supported.
    if (StringUtils.isEmpty(interfacetype) || StringUtils.isEmpty(client)
        || StringUtils.isEmpty(eventmethod)) {
      return false;
    }

    Annotation annotation = null;
    // Looks up the event method for the interface type and client, then picks the annotation whose
    // class name matches the form-side or the entity-side proxy info. When more than one matches,
    // the last one wins.
    Method method =
        FormDynamicProxyPluginFactory.getEventmethod(interfacetype, client, eventmethod);
    if (method != null) {
      Annotation[] annotations = method.getAnnotations();
      FormDynamicProxyPluginFactory.ProxyPluginInfo proxyPluginInfoForm =
          FormDynamicProxyPluginFactory.getProxyPluginInfo(interfacetype, client);
      EntityDynamicProxyPluginFactory.ProxyPluginInfo proxyPluginInfoEntity =
          EntityDynamicProxyPluginFactory.getProxyPluginInfo(interfacetype);

      for (Annotation item : annotations) {
        if (proxyPluginInfoForm != null && item.annotationType().getName()
            .equals(proxyPluginInfoForm.getAnnotationType())) {
          annotation = item;
        } else if (proxyPluginInfoEntity != null && item.annotationType().getName()
            .equals(proxyPluginInfoEntity.getAnnotationType())) {
          annotation = item;
        }
      }
    }

    // Only the four plugin-method annotations carry the support flag; any other annotation, or
    // none, gives false.
    if (annotation instanceof FormPluginMethod) {
      return ((FormPluginMethod) annotation).isSupportConditionValid();
    } else if (annotation instanceof BillPluginMethod) {
      return ((BillPluginMethod) annotation).isSupportConditionValid();
    } else if (annotation instanceof MobFormPluginMethod) {
      return ((MobFormPluginMethod) annotation).isSupportConditionValid();
    } else if (annotation instanceof MobBillPluginMethod) {
      return ((MobBillPluginMethod) annotation).isSupportConditionValid();
    } else {
      return false;
    }
  }
}
