/*
 * Backs the permission settings dialog of the form designer, where a maintainer binds permission
 * items to an entity and sets its function-permission flags and data-permission dimension. On
 * open, afterCreateNewData reads the entity's current PermissionControl and PermissionDimension
 * from the "context" parameter and the bound items from "value". It then fills the control-type
 * and dimension combos and the item grid. afterBindData caches which rows are extension-locked so
 * that entryRowClick can disable delete and move buttons for them. On OK, the rows are returned to
 * the parent, and both permission properties are rebuilt and written either to a live designer
 * control or to the parent page cache.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.perm.PermissionControl;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.metadata.perm.PermissionItem;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Registers itself in initialize as the listener for the buttons, the toolbar, the publish-app F7
 * field and grid row clicks, so all of those events come back into this one instance.
 */
public class PermItemListEditPlugin extends AbstractFormPlugin implements IDataModelChangeListener, BeforeF7SelectListener, RowClickEventListener {

	/**
	 * Used both as the key inside the first context map and as the page-cache key that
	 * queryDesignerPermSet writes for the parent.
	 */
	public static final String PERMISSION_CONTROL = "PermissionControl";
	public static final String PERMISSION_DIMENSION = "PermissionDimension";
	private static final String ENTRY_KEY = "entryentity";
	private static final String LOCALE_ID = "zh_CN";
	private static final String ANONYMOUSUSERCONTROL = "anonymoususercontrol";// 允许匿名用户控制
	private static final String CONTROLTYPEFIELD = "controltype";// 控制类型
	private static final String PERMCONTROLTYPEFIELD = "permcontroltype";// 权限控制字段
	private static final String CONTROLFUN = "controlfunction";// 控制功能权限
	private static final String FORBIDDATAPERM = "forbiddataperm";// 控制数据权限
	private static final String DIMENSIONFIELD = "combofield";
	/**
	 * Assist dimension combo; it holds the same "entityId,fieldKey" items as DIMENSIONFIELD.
	 */
	private static final String DIMENSIONASSISTFIELD = "permcontrolassistfield";
	private static final String PUBLISHAPP = "publishapp";
	/**
	 * Basedata entity whose rows fill the control-type combo and whose number is matched against
	 * the chosen control type in initPermissionDIM.
	 */
	private static final String CONTROLTYPEENTITY = "perm_ctrltype";
	private static final String BTN_NEW = "btnnew";
	private static final String BTN_DEL = "btndel";
	private static final String VALUE = "value";
	private static final String CONTEXT = "context";
	private static final String NUMBER = "number";
	private static final String ITEM_ID = "itemid";
	/**
	 * The capitalised key is used in the incoming and outgoing item maps, while ITEM_ID is the
	 * grid column name; they are not interchangeable.
	 */
	private static final String ITEM_ID_1 = "ItemId";
	private static final String TYPE = "_Type_";
	private static final String BASEENTITYID = "BaseEntityId";
	private static final String FIELD_NAME = "FieldName";
	/**
	 * Custom parameter holding the entity id being designed; it is also echoed back to the parent
	 * in okClose.
	 */
	private static final String ITEM_ID_2 = "itemId";
	private static final String META_TYPE = "metaType";
	private static final String PROPERTY_NAME = "propertyName";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String PERM_PERMITEM = "perm_permitem";
	/**
	 * Row position of an item; okClose writes it and getPermItemsByIds re-derives it to place
	 * rows.
	 */
	private static final String PERMITEM_INDEX = "Index";
	/**
	 * Matched as a substring of a multi-basedata field's BaseEntityId to treat that field as an
	 * organisation field in report forms.
	 */
	private static final String BOS_ORG = "73f9bf0200001dac";

	/**
	 * Hooks up listeners before any data is bound, so row clicks and F7 filters are active from
	 * the first render.
	 */
	@Override
	public void initialize() {
		addClickListeners("btnnew", "btndel", "btnok");
		addItemClickListeners("advcontoolbarap");
		BasedataEdit publishApp = this.getView().getControl(PUBLISHAPP);
		publishApp.addBeforeF7SelectListener(this);
		EntryGrid grid = this.getControl("entryentity");
		grid.addRowClickListener(this);
		// In license mode type 3 the data-permission checkbox is hidden. Its model value still
		// flows into assemblePermissionControl.
		if (LicenseServiceHelper.getModeType() == 3) {
			this.getView().setVisible(false, FORBIDDATAPERM);
		}
	}

	/**
	 * Loads the dialog state from custom parameters. "context" is a list of lists of maps whose
	 * [0][0] element describes the root entity, and "value" is the list of bound item maps.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
		 List<List<Map<String, Object>>> context =
				  (List<List<Map<String, Object>>>)this.getView().getFormShowParameter().getCustomParam(CONTEXT);
		 // Without a context nothing is filled: no flags, no combos and no grid rows.
		 if(context == null){
			 return;
		 }
		if (context.get(0).get(0).get(PERMISSION_CONTROL) != null) {
			List<IDataEntityType> dts = new ArrayList<IDataEntityType>();
			dts.add(OrmUtils.getDataEntityType(PermissionControl.class));
			DcJsonSerializer ser = new DcJsonSerializer(dts);
			PermissionControl permissionControl = (PermissionControl) ser.deserializeFromMap(context.get(0).get(0).get(PERMISSION_CONTROL), null);
			this.getModel().setValue(CONTROLFUN, permissionControl.isControlFunction());
			// The checkbox shows the opposite of the stored flag, so a stored forbidDataPerm of
			// true is displayed unchecked.
			this.getModel().setValue(FORBIDDATAPERM, !permissionControl.isForbidDataPerm());
			this.getModel().setValue(ANONYMOUSUSERCONTROL, permissionControl.isAnonymousUserControl());
		}
		if (context.get(0).get(0).get(PERMISSION_DIMENSION) != null) {
			List<IDataEntityType> dts = new ArrayList<IDataEntityType>();
			dts.add(OrmUtils.getDataEntityType(PermissionDimension.class));
			DcJsonSerializer ser = new DcJsonSerializer(dts);
			PermissionDimension permissionDimension = (PermissionDimension) ser.deserializeFromMap(context.get(0).get(0).get(PERMISSION_DIMENSION), null);
			this.getView().getModel().setValue(CONTROLTYPEFIELD, permissionDimension.getDimension());
			// Combo values are "entityId,fieldKey"; for example, a dimension of "X" with field
			// "org" becomes "X,org". When both parts are blank, the field is cleared instead of
			// receiving ",".
			if (StringUtils.isBlank(permissionDimension.getDataDimension()) && StringUtils.isBlank(permissionDimension.getDataDimensionField())) {
				this.getView().getModel().setValue(DIMENSIONFIELD, null);
			} else {
				this.getView().getModel().setValue(DIMENSIONFIELD, permissionDimension.getDataDimension() + "," + permissionDimension.getDataDimensionField());
			}
			if (StringUtils.isBlank(permissionDimension.getDataAssistDimension()) && StringUtils.isBlank(permissionDimension.getDataAssistDimensionField())) {
				this.getView().getModel().setValue(DIMENSIONASSISTFIELD, null);
			} else {
				this.getView().getModel().setValue(DIMENSIONASSISTFIELD, permissionDimension.getDataAssistDimension() + "," + permissionDimension.getDataAssistDimensionField());
			}
			this.setPublishApps(permissionDimension.getPublishApps());
		}
		// The order matters: initPermissionDIM reads the control type that was set just above to
		// decide which field list to offer.
		this.initControlType();
		this.initPermissionDIM();
		if (value instanceof List) {
			List<Map<String, String>> list = (List<Map<String, String>>) value;
			Map<String, Map<String, String>> permItems = getPermItemsByIds(list);
			if (permItems.size() > 0) {
				IDataModel model = this.getModel();
				// Creates all rows up front, then places each item by its Index. For three items
				// with Index 0, 1 and 2, they land in rowKeys[0], rowKeys[1] and rowKeys[2],
				// whatever order the HashMap returns them in.
				int[] rowKeys = model.batchCreateNewEntryRow(ENTRY_KEY, permItems.size());
				for (Map<String, String> permItem : permItems.values()) {
					if (permItem != null && permItem.get(PERMITEM_INDEX) != null) {
						int index = Integer.parseInt(String.valueOf(permItem.get(PERMITEM_INDEX)));
						model.setValue("number", permItem.get(NUMBER), rowKeys[index]);
						model.setValue("name", permItem.get("name"), rowKeys[index]);
						model.setValue("id", permItem.get(ITEM_ID_1), rowKeys[index]);
						model.setValue(ITEM_ID, permItem.get(ITEM_ID_1), rowKeys[index]);
					}
				}
			}
		}
		// A DIM_NULL control type means there is no dimension, so both dimension combos are
		// disabled.
		String controlType = this.getModel().getValue(CONTROLTYPEFIELD) == null ? "" : (String) this.getModel().getValue(CONTROLTYPEFIELD);
		if ("DIM_NULL".equals(controlType)) {
			setLock(true);
		} else {
			setLock(false);
		}
	}

	/**
	 * Runs after the grid is bound so that the lock cache reflects the rows actually shown.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		byBizExtensibleLock();
	}

	/**
	 * Computes the extension lock for the entity's PermissionItems. It disables editing under a
	 * special lock and caches a map from item id to lock type for items owned by a different
	 * developer code.
	 */
	private void byBizExtensibleLock() {
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ITEM_ID_2);
		if (StringUtils.isBlank(entityId)) {
			return;
		}
		// 元数据
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
		// The lock type is read for the "Field" category and the "PermissionItems" property of
		// this entity.
		ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(), entityId, "PermissionItems");
		if (ExtLockTypeEnum.speciallock.equals(lockType)) {
			// 基于源页面控制，则不可编辑
			getView().setEnable(Boolean.FALSE, new String[]{"controlfunction", "forbiddataperm", "anonymoususercontrol", "btndel", "advconbaritemap", "advconbaritemap1"});
		}
		// A null or blank value leaves the list empty, so an empty map is cached.
		Object value = this.getView().getFormShowParameter().getCustomParam(VALUE);
		List<Map<String, Object>> item;
		if (value != null && !StringUtils.isEmpty(value.toString())) {
			item = (List<Map<String, Object>>) value;
		} else {
			item = new ArrayList<>();
		}
		MainEntity rootEntity = entityMetadata.getRootEntity();
		Map<String, Object> map = new HashMap<>(item.size());
		if (rootEntity != null) {
			// Only items whose developer code is in this fixed list of four are candidates for
			// per-row locking.
			List<String> isvList = Arrays.asList("kingdee", "kdxk", "test", "kdtest");
			for (Map<String, Object> val : item) {
				String itemId = (String) val.get(ITEM_ID_1);
				PermissionItem permissionItem = rootEntity.getPermissionItem(itemId);
				if (permissionItem != null) {
					String itemIsv = permissionItem.getIsv();
					if (isvList.contains(itemIsv)) {
						// 两个isv不一致，则记录该权限条目的锁定类型
						if (!StringUtils.equals(entityMetadata.getIsv(), itemIsv)) {
							// The same entity-wide lock type is recorded for each qualifying item,
							// so a non-special lock never disables row buttons.
							map.put(itemId, lockType);
						}
					}
				}
			}
		}
		// Stored as JSON; entryRowClick reads this back and compares the values with the text
		// "speciallock".
		this.getPageCache().put("OriPermissionItemLockType_cache", SerializationUtils.toJsonString(map));
	}

	/**
	 * 处理权限条目是特殊锁定的数据
	 */
	public void entryRowClick(RowClickEvent evt) {
		// A negative row means no selection, so the buttons keep their current state.
		int currentRow = evt.getRow();
		if (currentRow < 0) {
			return;
		}
		// 选中之后启用操作按钮
		getView().setEnable(Boolean.TRUE, new String[]{BTN_NEW, BTN_DEL, "advconbaritemap", "advconbaritemap1"});
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_KEY);
		if (entryEntity != null) {
			String cache = getPageCache().get("OriPermissionItemLockType_cache");
			if (StringUtils.isBlank(cache)) {
				return;
			}
			// Without the cache (when afterBindData found no entity id), the rule below is skipped
			// and all buttons stay enabled.
			Map<String, Object> mapping = SerializationUtils.fromJsonString(cache, Map.class);
			DynamicObject dyn = entryEntity.get(currentRow);
			// 选中项，是受特殊控制的
			if ("speciallock".equals(mapping.get(dyn.get(ITEM_ID)))) {
				getView().setEnable(Boolean.FALSE, new String[]{BTN_DEL, "advconbaritemap", "advconbaritemap1"});
			}
			// 选中项上一条，是受特殊控制
			if (currentRow > 0) {
				// 选中项，不上移
				String value = (String) getModel().getValue(ITEM_ID, currentRow - 1);
				String lockType = (String) mapping.get(value);
				if ("speciallock".equals(lockType)) {
					getView().setEnable(false, new String[]{"advconbaritemap"});
				}
			}
		}
	}

	/**
	 * 处理操作之后的状态
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// 上移下移之后处理选中状态
		if ("moveentryup".equals(e.getOperateKey()) || "moveentrydown".equals(e.getOperateKey())) {
			EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			int currentRow = selectRows[0];
			entryRowClick(new RowClickEvent(this, currentRow));
		}
	}

	/**
	 * 处理删除之后的状态
	 */
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// 被删除的行，有可能是最后一行
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		// 无选中行
		if (selectRows.length == 0) {
			return;
		}
		// Re-applies the button rules to whichever row the grid selects after a deletion.
		int index = selectRows[0];
		entryRowClick(new RowClickEvent(this, index));
	}

	/**
	 * 收集报表表单中各分录子控件的标识
	 */
	private Set<String> getReportColumnKeySet() {
		// Gathers the keys of every control inside each entry grid of the form being designed;
		// initPermissionDIM uses these to exclude entry fields from report dimension choices.
		Set<String> reportColumnKeySet = new HashSet<String>(16);
		PropertyEditHelper helper = new PropertyEditHelper();
		FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(helper.getFormMeta(this.getView()));
		// The index is built before the items are walked.
		formMetadata.createIndex();
		List<ControlAp<?>> items = formMetadata.getItems();
		for (ControlAp<?> item : items) {
			if (!(item instanceof EntryAp)) {
				continue;
			}
			// 遍历分录子控件
			List<ControlAp<?>> gridItems = ((ContainerAp) item).getItems();
			for (ControlAp<?> controlAp : gridItems) {
				reportColumnKeySet.add(controlAp.getKey());
			}
		}
		return reportColumnKeySet;
	}


	/**
	 * 初始化界面的基础资料字段下拉和组织字段下拉
	 *
	 */
	private void initPermissionDIM() {
		// Builds the dimension combo items from the field descriptors in "context". Under DIM_ORG
		// it offers organisation fields; for any other type it offers the basedata fields that
		// point to the control type's business object.
		boolean isReport = false;
		Set<String> reportColumnKeySet = new HashSet<String>();
		String modelType = (String) this.getView().getFormShowParameter().getCustomParams().get("modelType");
		if (StringUtils.equals("ReportFormModel", modelType)) {
			isReport = true;
			reportColumnKeySet = getReportColumnKeySet();
		}
		// Round-trips the parameter through JSON to read it as string maps regardless of its
		// runtime element types.
		String value = SerializationUtils.toJsonString(this.getView().getFormShowParameter().getCustomParams().get("context"));
		List<List<Map<String, String>>> list = SerializationUtils.fromJsonStringToList(value, List.class);
		String controlType = (String) this.getModel().getValue(CONTROLTYPEFIELD);
		Map<String, List<String>> orgFieldMap = new HashMap<String, List<String>>();
		Map<String, List<Map<String, String>>> basedataFields = new HashMap<String, List<Map<String, String>>>();
		// The [0][0] entry is the root entity, and its Id is what field descriptors carry as
		// ParentId.
		String baseId = list.get(0).get(0).get("Id");
		String mainOrgId = list.get(0).get(0).get("MainOrg");
		for (List<Map<String, String>> mapList : list) {
			for (Map<String, String> map : mapList) {
				// 只处理主实体上的字段
				if (map.get("ParentId") != null && !map.get("ParentId").equals(baseId)) {
					continue;
				}
				String fieldType = map.get(TYPE);
				String entityId = map.get(BASEENTITYID);
				// In reports, fields that are entry-grid columns are skipped.
				if (isReport && reportColumnKeySet.contains(map.get("Key"))) {
					continue;
				}
				// Basedata fields are grouped by the entity they reference. Two fields both
				// referencing "E1" end up in one list under "E1".
				if ("BasedataField".equals(fieldType)) {
					String baseEntityId = map.get(BASEENTITYID);
					List<Map<String, String>> tempList = basedataFields.get(baseEntityId);
					if (tempList == null) {
						tempList = new ArrayList<Map<String, String>>();
					}
					tempList.add(map);
					basedataFields.put(baseEntityId, tempList);
				} else if ("OrgField".equals(fieldType) || "MainOrgField".equals(fieldType)) {
					List<String> tempList = new ArrayList<String>();
					tempList.add(map.get("Name"));
					tempList.add(map.get("Key"));
					orgFieldMap.put(map.get("Id"), tempList);
				} else if (isReport && "MulBasedataField".equals(fieldType)) {
					if (entityId.contains(BOS_ORG)) {
						List<String> tempList = new ArrayList<String>();
						tempList.add(map.get("Name"));
						tempList.add(map.get("Key"));
						orgFieldMap.put(map.get("Id"), tempList);
					}
				}
			}
		}

		ComboEdit orgCombo = this.getControl(DIMENSIONFIELD);
		ComboEdit orgAssistCombo = this.getControl(DIMENSIONASSISTFIELD);
		List<ComboItem> comboItems = new ArrayList<ComboItem>();
		// Each organisation field becomes an item "fieldId,fieldKey" labelled with its name.
		if ("DIM_ORG".equals(controlType)) {
			Iterator<Map.Entry<String, List<String>>> it = orgFieldMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, List<String>> en = it.next();
				comboItems.add(new ComboItem(new LocaleString(en.getValue().get(0)), en.getKey() + "," + en.getValue().get(1)));
				// 主组织字段默认选中，且不可编辑
				if (StringUtils.isNotBlank(mainOrgId) && mainOrgId.equals(en.getKey())) {
					this.getView().getModel().setValue(DIMENSIONFIELD, en.getKey() + "," + en.getValue().get(1));
					this.getView().setEnable(false, DIMENSIONFIELD);
				}
			}
		} else {
			// This re-enables the combo locked by the DIM_ORG branch whenever the type moves to a
			// real dimension.
			if (!"DIM_NULL".equals(controlType)) {
				this.getView().setEnable(true, DIMENSIONFIELD);
			}
			// The chain runs from the control type number to its perm_ctrltype row, then its
			// bizobjectid, that object's number, and finally the entity metadata id. Any missing
			// link gives an empty list.
			QFilter[] filters = {new QFilter(NUMBER, "=", controlType)};
			DynamicObject ctrl = BusinessDataServiceHelper.loadSingleFromCache(CONTROLTYPEENTITY, "id, bizobjectid", filters);
			DynamicObject bizObject = ctrl == null ? null : (DynamicObject)ctrl.get("bizobjectid");
			String controlTypeNumber = bizObject == null ? "" : (String)bizObject.get(NUMBER);

			if (StringUtils.isNotBlank(controlTypeNumber)) {
				String controlTypeId = MetadataDao.getIdByNumber(controlTypeNumber, MetaCategory.Entity);
				// Only basedata fields that reference exactly that entity id are offered.
				if (StringUtils.isNotBlank(controlTypeId) && basedataFields.containsKey(controlTypeId)) {
					List<Map<String, String>> fields = basedataFields.get(controlTypeId);
					for (java.util.Map<String, String> field : fields) {
						comboItems.add(new ComboItem(new LocaleString(field.get("Name")), controlTypeId + "," + field.get("Key")));
					}
				}
			}
		}
		// Written only when there are items, so an older cached list survives an empty rebuild.
		if (!comboItems.isEmpty()) {
			// 缓存下拉数据
			IPageCache pageCache = this.getView().getPageCache();
			pageCache.put("comboItems", SerializationUtils.toJsonString(comboItems));
		}
		// Both combos always get the same list.
		orgCombo.setComboItems(comboItems);
		orgAssistCombo.setComboItems(comboItems);
	}

	/**
	 * Fills the control-type combo from every perm_ctrltype row, ordered by number descending and
	 * using the number as the item value.
	 */
	private void initControlType() {
		ORM orm = ORM.create();
		DynamicObjectCollection cols = orm.query(CONTROLTYPEENTITY, "id,number,name", null, "number desc");
		List<ComboItem> comboItems = new ArrayList<ComboItem>();
		if (cols != null && !cols.isEmpty()) {
			for (DynamicObject col : cols) {
				String number = col.getString(NUMBER);
				String name = col.getString("name");
				comboItems.add(new ComboItem(new LocaleString(name), number));
			}
		}
		ComboEdit ctrlTypeCombo = this.getControl(CONTROLTYPEFIELD);
		ctrlTypeCombo.setComboItems(comboItems);
	}

	/**
	 * Any property change rebuilds the dimension combos. A change of control type also clears both
	 * dimension values, because their "entityId,fieldKey" items belong to the old type.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (CONTROLTYPEFIELD.equals(e.getProperty().getName())) {
			if (getModel().getValue(DIMENSIONFIELD) != null) {
				getModel().setValue(DIMENSIONFIELD, "");
			}
			if (getModel().getValue(DIMENSIONASSISTFIELD) != null) {
				getModel().setValue(DIMENSIONASSISTFIELD, "");
			}
			String controlType = this.getModel().getValue(CONTROLTYPEFIELD) == null ? "" : (String) this.getModel().getValue(CONTROLTYPEFIELD);
			if ("DIM_NULL".equals(controlType)) {
				setLock(true);
			} else {
				setLock(false);
			}
		}
		initPermissionDIM();
	}

	/**
	 * Disables or enables both dimension combos together.
	 */
	private void setLock(boolean lock) {
		this.getView().setEnable(!lock, DIMENSIONFIELD, DIMENSIONASSISTFIELD);
	}

	/**
	 * Keys are lower-cased before matching, so mixed-case control keys still hit the constants.
	 */
	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		switch (btn.getKey().toLowerCase(Locale.ENGLISH)) {
		case BTN_NEW:
			this.addPermItem();
			break;
		case BTN_DEL:
			this.deletePermItem();
			break;
		case "btnok":
			this.okClose();
			break;
		default:
			break;
		}
	}

	/**
	 * Validates the dialog and returns the items and alias to the parent. It then writes
	 * PermissionControl and PermissionDimension back through one of two routes.
	 */
	private void okClose() {
		Map<String, Object> para = new HashMap<String, Object>();
		para.put(ITEM_ID_2, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID_2));
		para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
		para.put(PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
		List<Map<String, Object>> permItem = new ArrayList<>(10);
		String dimFldKey = (String) this.getModel().getValue(DIMENSIONFIELD);
		String controlType = (String) this.getModel().getValue(CONTROLTYPEFIELD);
		// A main dimension field is required unless the type is DIM_NULL; the comparison ignores
		// case.
		if (!"DIM_NULL".equalsIgnoreCase(controlType) && StringUtils.isBlank(dimFldKey)) {
			this.getView().showTipNotification(ResManager.loadKDString("“权限控制主字段”不能为空。", "PermItemListEditPlugin_5", BOS_DESIGNER_PLUGIN));
			return;
		}
		int count = this.getModel().getEntryRowCount(ENTRY_KEY);
		StringBuilder alias = new StringBuilder();
		int index = 0;
		// Every row is returned, but only rows with names feed the alias. For example, names "A",
		// blank and "B" give the alias "A;B" with three items.
		for (int i = 0; i < count; i++) {
			Map<String, Object> item = new HashMap<>(16);
			item.put(TYPE, "PermissionItem");
			item.put(ITEM_ID_1, this.getModel().getValue(ITEM_ID, i));
			item.put(PERMITEM_INDEX, i);
			item.put("Id", this.getModel().getValue(ITEM_ID, i));
			String name = (String) this.getModel().getValue("name", i);
			permItem.add(item);
			if (StringUtils.isBlank(name)) {
				continue;
			}
			if (index != 0) {
				alias.append(";");
			}
			alias.append(name);
			index++;
		}
		// With function permission turned on, at least one item row is required.
		if ((Boolean) this.getModel().getValue(CONTROLFUN) && count < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("“控制功能权限”已开启，请至少绑定一个权限项。", "PermItemListEditPlugin_6", BOS_DESIGNER_PLUGIN));
			return;
		}
		para.put(VALUE, permItem);
		para.put("alias", alias);
		// The data reaches the parent before checkPublishApp runs. When the check fails, the form
		// stays open and neither permission property is written.
		this.getView().returnDataToParent(para);
		// When a "designerPageId" is present, the designer control is updated directly; otherwise
		// the values go through the parent page cache.
		if (checkPublishApp()) {
			if (this.getView().getFormShowParameter().getCustomParam("designerPageId") != null) {
				bosDesignerPermSet();
			} else {
				queryDesignerPermSet();
			}
		}
	}

	/**
	 * 校验权限发布应用：基于源页面扩展控制时，不允许删除源页面已选的应用
	 *
	 * @return 校验是否通过
	 */
	private boolean checkPublishApp() {
		// Under a special extension lock, the current publish apps must include every app the
		// source entity already publishes. Returns false after restoring the field.
		boolean isCheck = true;
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam(ITEM_ID_2);
		if (StringUtils.isNotBlank(entityId)) {
			// 扩展实体元数据
			EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
			// 对象扩展权限锁定
			ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(), entityId, "PermissionItems");
			if (ExtLockTypeEnum.speciallock.equals(lockType)) {
				// 原始实体元数据
				EntityMetadata oriEntityMetadata = (EntityMetadata) MetadataDao.readMeta(entityMetadata.getParentId(), MetaCategory.Entity);
				if (oriEntityMetadata != null) {
					// 数据权限
					PermissionDimension dimension = oriEntityMetadata.getRootEntity().getPermissionDimension();
					if (dimension != null) {
						// 权限发布应用
						String publishApps = dimension.getPublishApps();
						if (StringUtils.isNotBlank(publishApps)) {
							List<String> publishAppIds = SerializationUtils.fromJsonString(publishApps, List.class);
							if (publishAppIds != null && !publishAppIds.isEmpty()) {
								Set<String> curApps = new HashSet<>(10);
								Object apps = this.getModel().getValue(PUBLISHAPP);
								if (apps instanceof MulBasedataDynamicObjectCollection) {
									MulBasedataDynamicObjectCollection value = (MulBasedataDynamicObjectCollection) apps;
									for (DynamicObject app : value) {
										// Each row's fbasedataid is the referenced app, and its id
										// is what publishApps stores.
										curApps.add(((DynamicObject)app.get("fbasedataid")).getString("id"));
									}
								}
								// For example, if the source has [A, B] and the current selection
								// is [A, C], B is missing, so the field is reset to exactly [A, B]
								// and C is dropped.
								if (!curApps.containsAll(publishAppIds)) {
									this.getModel().setValue(PUBLISHAPP, publishAppIds.toArray());
									// 基于源页面的业务对象扩展控制，权限发布应用仅允许新增，不可删除已选应用。
									this.getView().showErrorNotification(ResManager.loadKDString("基于源页面的业务对象扩展控制，权限发布应用仅允许新增，不可删除已选应用。", "PermItemListEditPlugin_9", BOS_DESIGNER_PLUGIN));
									// 拦截
									isCheck = false;
								}
							}
						}
					}
				}
			}
		}
		return isCheck;
	}

	/**
	 * Used when no designer page is given: the parent reads both properties from its own page
	 * cache under the PERMISSION_CONTROL and PERMISSION_DIMENSION keys.
	 */
	private void queryDesignerPermSet() {
		String itemId = getItemId();
		Map<String, Object> oppara = assemblePermissionControl(itemId);
		Map<String, Object> permissionDIMPara = assemblePermissionDimension(itemId);
		// 设置属性到缓存
		String parentPageId = this.getView().getParentView().getPageId();
		// A PageCache built from the parent's page id addresses the parent's cache, not this
		// dialog's.
		PageCache pageCache = new PageCache(parentPageId);
		pageCache.put(PERMISSION_CONTROL, SerializationUtils.toJsonString(oppara));
		pageCache.put(PERMISSION_DIMENSION, SerializationUtils.toJsonString(permissionDIMPara));
		this.getView().close();
	}

	/**
	 * Pushes both properties into the formdesigner control of the designer page, then sends the
	 * resulting actions to that view. The dialog closes even when the control is absent.
	 */
	private void bosDesignerPermSet() {
		IFormView formView = this.getView().getView((String) this.getView().getFormShowParameter().getCustomParam("designerPageId"));
		FormDesigner designer = formView.getControl("formdesigner");
		if (designer != null) {
			String itemId = getItemId();
			Map<String, Object> oppara = assemblePermissionControl(itemId);
			designer.setProperty(oppara);
			Map<String, Object> permissionDIMPara = assemblePermissionDimension(itemId);
			designer.setProperty(permissionDIMPara);
			this.getView().sendFormAction(formView);
		}
		this.getView().close();
	}

	/**
	 * Builds the property-set request for PermissionDimension. The inner map carries a fresh short
	 * UUID on every call, with the combo values split back into entity and field.
	 */
	private Map<String, Object> assemblePermissionDimension(String itemId) {
		Map<String, Object> permissionDIM = new HashMap<>();
		permissionDIM.put(TYPE, PERMISSION_DIMENSION);
		permissionDIM.put("Id", Uuid8.generateShortUuid());
		permissionDIM.put("Key", PERMISSION_DIMENSION);
		permissionDIM.put("Name", ResManager.loadKDString("维度控制", "PermItemListEditPlugin_0", BOS_DESIGNER_PLUGIN));
		permissionDIM.put("DimensionControl", this.getModel().getValue(CONTROLTYPEFIELD));
		String dataDimension = (String) this.getModel().getValue(DIMENSIONFIELD);
		String dataAssistDimension = (String) this.getModel().getValue(DIMENSIONASSISTFIELD);
		DynamicObjectCollection publishApp = (DynamicObjectCollection) this.getModel().getValue(PUBLISHAPP);
		// Publish apps are saved as a JSON array of primary keys; setPublishApps reads the same
		// format.
		List<Object> publicAppNumbers = this.getPublishAppIds(publishApp);
		permissionDIM.put("PublishApps", SerializationUtils.toJsonString(publicAppNumbers));
		String[] field = null;
		if (StringUtils.isNotBlank(dataDimension)) {
			field = dataDimension.split(",");
		}
		// Only a value of exactly two parts is accepted. "E1,org" gives "E1" and "org", while a
		// value with more commas yields blanks.
		if (field != null && field.length == 2) {
			permissionDIM.put("DataDimension", field[0]);
			permissionDIM.put("DataDimensionField", field[1]);
		} else {
			permissionDIM.put("DataDimension", "");
			permissionDIM.put("DataDimensionField", "");
		}
		String[] assistField = null;
		// Blanks are written first so that both keys are present even when the assist value is
		// empty or malformed.
		permissionDIM.put("DataAssistDimension", "");
		permissionDIM.put("DataAssistDimensionField", "");
		if (StringUtils.isNotBlank(dataAssistDimension)) {
			assistField = dataAssistDimension.split(",");
			if (assistField != null && assistField.length == 2) {
				permissionDIM.put("DataAssistDimension", assistField[0]);
				permissionDIM.put("DataAssistDimensionField", assistField[1]);
			}
		}
		Map<String, Object> permissionDIMPara = new HashMap<>();
		permissionDIMPara.put(ITEM_ID_2, itemId);
		permissionDIMPara.put(META_TYPE, "entitymeta");
		permissionDIMPara.put(PROPERTY_NAME, PERMISSION_DIMENSION);
		permissionDIMPara.put(VALUE, permissionDIM);
		return permissionDIMPara;
	}

	/**
	 * Builds the property-set request for PermissionControl from the three checkboxes, with a new
	 * short UUID as its Id.
	 */
	private Map<String, Object> assemblePermissionControl(String itemId) {
		Map<String, Object> permissionControl = new HashMap<>();
		permissionControl.put(TYPE, PERMISSION_CONTROL);
		permissionControl.put("Id", Uuid8.generateShortUuid());
		permissionControl.put("Key", PERMISSION_CONTROL);
		permissionControl.put("Name", ResManager.loadKDString("控制功能权限", "PermItemListEditPlugin_1", BOS_DESIGNER_PLUGIN));
		permissionControl.put("ControlFunction", this.getModel().getValue(CONTROLFUN));
		// 数据权限显示字段与字段标识相反
		permissionControl.put("ForbidDataPerm", !(Boolean) this.getModel().getValue(FORBIDDATAPERM));
		permissionControl.put("AnonymousUserControl", this.getModel().getValue(ANONYMOUSUSERCONTROL));
		Map<String, Object> oppara = new HashMap<>();
		oppara.put(ITEM_ID_2, itemId);
		oppara.put(META_TYPE, "entitymeta");
		oppara.put(PROPERTY_NAME, PERMISSION_CONTROL);
		oppara.put(VALUE, permissionControl);
		return oppara;
	}

	/**
	 * Reads the root entity id from the first context element, which may be a list (taking its
	 * first map) or a single map. Any other shape returns null.
	 */
	private String getItemId() {
		List<Map<String, Object>> context = (List) this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
		Object obj = context.get(0);
		String itemId = null;
		if (obj instanceof List) {
			List<Map<String, Object>> parentForm = (List) obj;
			itemId = (String) parentForm.get(0).get("Id");
		} else if (obj instanceof Map) {
			Map<String, Object> parentForm = (Map) obj;
			itemId = (String) parentForm.get("Id");
		}
		return itemId;
	}

	/**
	 * Finds the first BasedataProp in the row type of the multi-select collection, then collects
	 * the primary key of each referenced object, skipping null references and null keys.
	 */
	private List<Object> getPublishAppIds(DynamicObjectCollection apps) {
		List<Object> pkIds = new ArrayList<>();
		IDataEntityProperty basedataProp = null;
		for (IDataEntityProperty prop : apps.getDynamicObjectType().getProperties()) {
			if (prop instanceof BasedataProp) {
				basedataProp = prop;
				break;
			}
		}
		if (basedataProp == null) {
			return pkIds;
		}
		BasedataEntityType baseType = (BasedataEntityType) ((BasedataProp) basedataProp).getComplexType();
		IDataEntityProperty pkProp = baseType.getPrimaryKey();
		for (DynamicObject dynamicObject : apps) {
			Object objectValue = basedataProp.getValue(dynamicObject);
			if (objectValue != null) {
				Object value = pkProp.getValue(objectValue);
				if (value != null) {
					pkIds.add(value);
				}
			}
		}
		return pkIds;
	}

	/**
	 * Takes the JSON array of app ids and joins them with commas, as setItemValueByID expects. A
	 * blank string or an empty array leaves the field untouched.
	 */
	private void setPublishApps(String number) {
		if (StringUtils.isBlank(number)) {
			return;
		}
		List<String> publishAppIds = SerializationUtils.fromJsonString(number, List.class);
		if (publishAppIds == null || publishAppIds.isEmpty()) {
			return;
		}
		this.getModel().setItemValueByID(PUBLISHAPP, String.join(",", publishAppIds), 0);
	}

	/**
	 * Opens a modal list of permission items; the "add" action id routes the selection to
	 * closedCallBack.
	 */
	private void addPermItem() {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId(PERM_PERMITEM);
		parameter.setShowTitle(false);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(this, "add"));
		this.getView().showForm(parameter);
	}

	/**
	 * Deletes only the focused row, and only when no operation of the entity references its item.
	 */
	private void deletePermItem() {
		AbstractGrid grid = this.getView().getControl("entryentity");
		int rowIndex = grid.getEntryState().getFocusRow();
		if (rowIndex >= 0) {
			String id = (String)this.getModel().getValue(ITEM_ID, rowIndex);
			if (!isPermItemRef(id)) {
				this.getModel().deleteEntryRow(ENTRY_KEY, rowIndex);
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PermItemListEditPlugin_2", BOS_DESIGNER_PLUGIN));
		}
	}

	/**
	 * Looks through the root entity's Operations for any whose PermissionItem ItemId matches. If
	 * some do, it shows their names and returns true.
	 */
	private boolean isPermItemRef(String id) {
		List<List<Map<String, Object>>> context = (List)this.getView().getFormShowParameter().getCustomParam(CONTEXT);
		if (context == null || context.isEmpty()) {
			return false;
		}
		List<Map<String, Object>> operations = (List)context.get(0).get(0).get("Operations");
		Set<String> opNamelist = new HashSet<>();
		if (operations != null && !operations.isEmpty()) {
			for (Map<String, Object> op : operations) {
				Map<String, Object> perm = (Map)op.get("PermissionItem");
				if (perm != null && id != null && id.equals(perm.get("ItemId"))) {
					opNamelist.add((String)op.get("Name"));
				}
			}
			if (!opNamelist.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String opName : opNamelist) {
					// Each name gets a leading separator, which substring(1) removes. Names "save"
					// and "submit" give “save”、“submit”; their order follows the HashSet.
					sb.append("、").append("“").append(opName).append("”");
				}
				this.getView().showMessage(String.format(ResManager.loadKDString("选定的权限已被%s操作引用，无法删除。", "PermItemListEditPlugin_7", BOS_DESIGNER_PLUGIN), sb.substring(1)));
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Appends the newly chosen permission items to the grid, skipping ids already present.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		if (returnData == null) {
			return;
		}
		if (e.getActionId().equals("add")) {
			ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
			// Collects the ids already in the grid so that a repeated selection does not add
			// duplicate rows.
			Set<String> itemIdSet = new HashSet<>(collection.size());
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_KEY);
			if (entryentity != null) {
				for (DynamicObject data : entryentity) {
					itemIdSet.add(data.getString(ITEM_ID));
				}
			}
			List<String> primaryKeys = new ArrayList<>(collection.size());
			for (ListSelectedRow listSelectedRow : collection) {
				String primaryKeyValue = (String) listSelectedRow.getPrimaryKeyValue();
				if (CollectionUtils.isEmpty(itemIdSet) || !itemIdSet.contains(primaryKeyValue)) {
					primaryKeys.add((String) listSelectedRow.getPrimaryKeyValue());
				}
			}
			if (CollectionUtils.isEmpty(primaryKeys)) {
				return;
			}
			// Items are loaded by primary key from the cache, and rows are appended in the map's
			// iteration order.
			Map<Object, DynamicObject> loadFromCache = BusinessDataReader.loadFromCache(primaryKeys.toArray(), EntityMetadataCache.getDataEntityType(PERM_PERMITEM));
			for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
				DynamicObject dynamicObject = entry.getValue();
				String itemId = dynamicObject.get("id").toString();
				int rowIndex = this.getModel().createNewEntryRow(ENTRY_KEY);
				this.getModel().setValue(NUMBER, dynamicObject.get(NUMBER), rowIndex);
				this.getModel().setValue("name", dynamicObject.get("name"), rowIndex);
				this.getModel().setValue(ITEM_ID, itemId, rowIndex);
			}
		}
	}

	/**
	 * Enriches the caller's item maps with name and number from the cache. It rewrites each Index
	 * as a dense 0..n-1 in ascending order of the original Index and returns the maps keyed by
	 * ItemId.
	 */
	private Map<String, Map<String, String>> getPermItemsByIds(List<Map<String, String>> list) {
		Map<String, Map<String, String>> permItems = new HashMap<>(list.size());
		if (list.isEmpty()) {
			return permItems;
		}
		List<String> ids = new ArrayList<>(list.size());
		for (Map<String, String> map : list) {
			String itemId = map.get(ITEM_ID_1);
			ids.add(itemId);
			permItems.put(itemId, map);
		}
		// 按权限项序号排序（升序）
		sortByFeild(list, PERMITEM_INDEX, "asc");
		Map<Object, DynamicObject> loadFromCache = BusinessDataReader.loadFromCache(ids.toArray(), EntityMetadataCache.getDataEntityType(PERM_PERMITEM));
		int index = 0;
		for (Map<String, String> map : list) {
			String itemId = map.get(ITEM_ID_1);
			DynamicObject dynamicObject = loadFromCache.get(itemId);
			if (dynamicObject != null) {
				Map<String, String> permItemMap = permItems.get(itemId);
				permItemMap.put("name", dynamicObject.get("name").toString());
				permItemMap.put(NUMBER, dynamicObject.get(NUMBER).toString());
				// Items missing from the cache still take the next index, so positions stay
				// contiguous. For example, original indexes 3, 7 and 9 become 0, 1 and 2.
				permItemMap.put(PERMITEM_INDEX, String.valueOf(index++));
			} else if (permItems.get(itemId) != null) {
				Map<String, String> permItemMap = permItems.get(itemId);
				permItemMap.put(PERMITEM_INDEX, String.valueOf(index++));
			}
		}
		return permItems;
	}

	/**
	 * Toolbar equivalent of click, without the OK action.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key.toLowerCase(Locale.ENGLISH)) {
		case BTN_NEW:
			this.addPermItem();
			break;
		case BTN_DEL:
			this.deletePermItem();
			break;
		default:
			break;
		}
	}

	/**
	 * For the publish-app F7, only rows whose masterid equals a single space are listed, and the
	 * app currently being designed is excluded.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		if (PUBLISHAPP.equals(evt.getProperty().getName())) {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			QFilter filter = new QFilter("masterid", "=", " ");
			param.getListFilterParameter().getQFilters().add(filter);
			String bizAppId = new PropertyEditHelper().getBizAppId(this.getView());
			if (StringUtils.isNotBlank(bizAppId)) {
				param.getListFilterParameter().getQFilters().add(new QFilter("id", "!=", bizAppId));
			}
		}
	}

	/**
	 * 集合内元素根据指定值的排序
	 * @param list 需要排序的集合
	 * @param feild 比较排序的字段
	 * @param sortTyp 排序类型 asc:升序 / desc:降序
	 */
	private void sortByFeild(List<Map<String, String>> list, String feild, String sortTyp) {
		// Values are compared as integers, so "10" sorts after "9"; any sort type other than
		// "desc" sorts in ascending order.
		if (!CollectionUtils.isEmpty(list)) {
			list.sort((m1, m2) -> {
				if (StringUtils.equals(sortTyp, "desc")) {
					return Integer.valueOf(String.valueOf(m2.get(feild))).compareTo(Integer.valueOf(String.valueOf(m1.get(feild))));
				}
				return Integer.valueOf(String.valueOf(m1.get(feild))).compareTo(Integer.valueOf(String.valueOf(m2.get(feild))));
			});
		}
	}
}
