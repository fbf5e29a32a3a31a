/*
 * Loads the option items passed in the "value" custom parameter into an entry grid, lets the user
 * add, delete, reorder and attach images to rows, and returns the result to the parent form. When
 * the form is created, it works out lock types for inherited combo items and caches them as JSON
 * in the page cache. Row clicks and move operations read that cache to enable or disable toolbar
 * buttons. OK rejects duplicate values, then serializes the rows back into ComboItem maps. The
 * image picker is modal, and its result lands in the focused row through closedCallBack.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.CheckBoxGroupField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.RadioOptGroupField;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.url.UrlService;

/**
 * 下拉列表重新实现，用于编辑下拉列表项和图片选择
 */
public class ComboItemsSettingPlugin extends AbstractFormPlugin implements RowClickEventListener {

	private static final String BTN_ADD = "btnadd";
	private static final String BTN_DEL = "btndel";
	private static final String BTN_OK = "btnok";
	private static final String FIMAGE_KEY = "fimagekey";
	private static final String VALUE = "value";
	private static final String F_IMAGE_KEY = "FImageKey";
	private static final String ITEM_VISIBLE = "ItemVisible";

	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String TYPE = "_Type_";
	private static final String fvalue = "fvalue";
	String entryKey = "EntryEntity";
	/**
	 * Toolbar keys governed by lock types: setItemsEnable disables all four for "lock", and
	 * entryRowClick re-enables all four before applying a row's lock.
	 */
	private static final String[] ALL_ITEMS = {"btnup", "btndown", BTN_ADD,
			BTN_DEL};
	//当前单据的下拉值锁定类型缓存
	private static final String CACHE_KEY = "oriFieldItemsLockType_cache";


	@Override
	public void initialize() {

		// These keys are lowercase because click() lowercases the control key with Locale.ENGLISH
		// before matching.
		addClickListeners(new String[] {BTN_ADD, BTN_DEL, BTN_OK, FIMAGE_KEY});
		addItemClickListeners(new String[] {"advcontoolbarap"});
		AbstractGrid grid = this.getControl(entryKey);
		// The plugin listens to its own grid's row clicks so that button states can follow the
		// clicked row's lock type.
		grid.addRowClickListener(this);
	}

	/**
	 * 设置初始化数据
	 * 
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		showImageColumn();
		Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
		// A missing or non-List parameter becomes an empty list, so no rows are created but the
		// page cache still receives an empty JSON array.
		List<Map<String, Object>> items = (List<Map<String, Object>>) (value instanceof List ? value : new ArrayList<>());
		if (items != null && items.size() > 0) {
			IDataModel model = this.getModel();
			// Rows are created in one batch; rowIndexs[i] is the grid row that receives the i-th
			// item.
			int[] rowIndexs = model.batchCreateNewEntryRow(entryKey, items.size());
			int i = 0;
			String rootUrl = UrlService.getDomainContextUrl();
			for (Map<String, Object> item : items) {
				// Image keys arrive relative and are shown as absolute URLs: for root R and key k
				// the cell holds R+k, and getComboItems strips R off again.
				if (StringUtils.isNotBlank(item.get("ImageKey"))) {
					model.setValue(F_IMAGE_KEY, rootUrl + item.get("ImageKey"), rowIndexs[i]);
				}
				model.setValue("FCaption", item.get("Caption"), rowIndexs[i]);
				model.setValue("FValue", item.get("Value"), rowIndexs[i]);
				model.setValue(ITEM_VISIBLE, item.get("ItemVisible"), rowIndexs[i]);
				i++;
			}
			// 计算原字段下拉项的锁定类型并控制编辑状态
			oriFieldItemsLockType();
		}
		// 根据动态表单类型隐藏不适用的按钮和图片列
		Object type = this.getView().getFormShowParameter().getCustomParams().get(TYPE);

		if ("MobCommonCheckBoxFilterColumnAp".equals(type)) {
			this.getView().setVisible(false, new String[] {BTN_ADD, BTN_DEL, "fimagekey"});
		} else if ("MobCommonFilterColumnAp".equals(type)) {
			this.getView().setVisible(false, new String[] {"fimagekey"});
		}

		// Keeps the original item list as JSON under "value" in the page cache.
		getPageCache().put(VALUE, SerializationUtils.toJsonString(items));
	}

	/**
	 * 是否显示图片关联列
	 */
	private void showImageColumn() {
		PropertyEditHelper helper = new PropertyEditHelper();
		Map<String, Object> item = helper.getItem(this.getView());
		String optionDisplayMode = (String)item.get("OptionDisplayMode");
		String type = (String) item.get(TYPE);

		// For radio and checkbox group fields, a missing display mode counts as flat and hides the
		// image column; for combo and multi-combo fields only an explicit "flat" hides it; other
		// types leave it visible.
		if (StringUtils.equals(RadioOptGroupField.class.getSimpleName(), type) || StringUtils.equals(CheckBoxGroupField.class.getSimpleName(), type)) {

			if (optionDisplayMode == null || "flat".equals(optionDisplayMode)) {
				this.getView().setVisible(Boolean.FALSE, FIMAGE_KEY);
			}
		} else if (StringUtils.equals(ComboField.class.getSimpleName(), type) || StringUtils.equals(MulComboField.class.getSimpleName(), type)) {
			if ("flat".equals(optionDisplayMode)) {
				this.getView().setVisible(Boolean.FALSE, FIMAGE_KEY);
			}
		}
	}

	/**
	 * 标准值项的锁定类型，缓存到页面并控制编辑状态
	 * lock：不可新增、删除、上移、下移
	 * speciallock：不可删除、上移、下移
	 * 锁定的行值和可见性不可编辑
	 */
	private void oriFieldItemsLockType() {
		String itemId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");

		PropertyEditHelper helper = new PropertyEditHelper();
		List<Map<String, Object>> entitymeta = (List<Map<String, Object>>) helper.getParamValue(this.getView(), "entitymeta");
		// Only the first entity metadata entry's Id is used; if it is blank the map stays empty
		// and an empty map is cached.
		String entityId = (String) entitymeta.get(0).get("Id");
		Map<String, Object> map = new HashMap<>(16);
		if (StringUtils.isNotBlank(entityId)) {
			EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
			EntityItem<?> item = entityMetadata.getItemById(itemId);
			String fieldIsv = "";
			if (item instanceof ComboField) {
				fieldIsv = item.getIsv();

				List<String> isvList = Arrays.asList("kingdee", "kdxk", "test", "kdtest");
				// Locks apply only when the field's ISV is in the list and differs from the
				// entity's own ISV.
				if (isvList.contains(fieldIsv)  && !StringUtils.equals(fieldIsv, entityMetadata.getIsv())) {
					// 扩展的字段才锁定值项
					String lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(), itemId, "Items").toString();
					// 值项本身编辑状态是否可用
					setItemsEnable(lockType);
					List<ComboItem> comboItems = ((ComboField)item).getItems();
					for(ComboItem ci : comboItems) {
						// The map is keyed by item value, and only items meeting the same ISV test
						// as the field receive the lock type.
						if (isvList.contains(ci.getIsv()) && !StringUtils.equals(ci.getIsv(), entityMetadata.getIsv())) {
							map.put(ci.getValue(), lockType);
						}
					}
					DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
					int j = 0;
					// j walks the grid row index in step with the entry collection; a locked row
					// loses value and visibility editing but keeps its caption editable.
					for (DynamicObject en : entryEntity) {
						String rowLockType = (String) map.get(en.getString(fvalue));
						// 单行的属性是否可用
						if ("lock".equals(rowLockType) || "speciallock".equals(rowLockType)) {
							this.getView().setEnable(Boolean.FALSE, j, new String[] {"fvalue", "itemvisible"});
						}
						j++;
					}
				}
			}
		}
		// Written even when empty so later readers always get parseable JSON.
		getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(map));
	}

	@Override
	public void click(EventObject evt) {

		String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
		switch (key) {
			case BTN_ADD:// 添加
				addComboItem();
				break;
			case BTN_DEL:// 删除
				deleteComboItem();
				break;
			case FIMAGE_KEY:// 选择图片
				showImageSelector(evt);
				break;
			case BTN_OK:
				returnData();
				break;
			default:
		}
	}

	private void showImageSelector(EventObject evt) {
		// Opens the picture selector modally; its result comes back through closedCallBack under
		// action id "selectImage".
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("ide_pictureselector");
		parameter.setCloseCallBack(new CloseCallBack(this, "selectImage"));
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// A cancelled picker returns null and leaves the row untouched.
		if (evt.getReturnData() == null) {
			return;
		}
		String actionId = evt.getActionId();
		if ("selectImage".equalsIgnoreCase(actionId)) {
			Map<String, Object> imgData = (Map<String, Object>)evt.getReturnData();
			AbstractGrid grid = this.getView().getControl(entryKey);
			// The image goes to the grid's focused row, not to the selected rows.
			int rowKey = grid.getEntryState().getFocusRow();
			String rootUrl = UrlService.getDomainContextUrl();
			// A blank picked value clears the cell; otherwise the key gets the root URL prefix, as
			// in afterCreateNewData.
			if (StringUtils.isBlank(imgData.get(VALUE))) {
				this.getModel().setValue(F_IMAGE_KEY, "", rowKey);
			} else {
				this.getModel().setValue(F_IMAGE_KEY, rootUrl + imgData.get(VALUE), rowKey);
			}
		}
	}

	private void returnData() {
		// Groups rows by value; any group with more than one row is a duplicate.
		Map<String, List<DynamicObject>> map = new HashMap<>(16);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
		for (DynamicObject entry : entryEntity) {
			String key = entry.getString(fvalue);
			if (map.containsKey(key)) {
				map.get(key).add(entry);
			} else {
				List<DynamicObject> list = new ArrayList<>(10);
				list.add(entry);
				map.put(key, list);
			}
		}
		StringBuilder tips = new StringBuilder();
		for (List<DynamicObject> dynamicObjects : map.values()) {
			if (dynamicObjects.size() > 1) {
				StringBuilder rows = new StringBuilder();
				for (DynamicObject dyn : dynamicObjects) {
					rows.append(dyn.get("seq")).append("、");
				}
				tips.append(String.format(ResManager.loadKDString("第 %s 行下拉值重复", "ComboItemsEditPlugin_6", BOS_DESIGNER_PLUGIN, new Object[0]),
						rows.substring(0, rows.length() - 1))).append("；");
			}
		}
		if(StringUtils.isNotBlank(tips)) {
			String error = tips.replace(tips.length() - 1, tips.length(), "。").toString();
			this.getView().showErrorNotification(error);
			return;
		}
		// The custom parameters are echoed back so the parent knows which item and property to
		// update.
		Map<String, Object> para = new HashMap<>();
		para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
		para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
		para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
		para.put(VALUE, this.getComboItems());
		para.put("alias", this.getComboAlias());
		this.getView().returnDataToParent(para);
		this.getView().close();
	}

	private String getComboAlias() {
		String alias = "";
		IDataModel model = this.getModel();
		DynamicObjectCollection rowKeyobjs = model.getEntryEntity(entryKey);

		if (rowKeyobjs != null) {
			int i = 0;
			for (DynamicObject rowKeyObj : rowKeyobjs) {
				// Joins one caption per row with commas, wrapping each caption in a LocaleString
				// for the current language; rows that getComboItems skips still contribute here.
				alias = (alias.equals("") ? alias : alias + ",") + new LocaleString(Lang.get().toString(), (String)model.getValue("fcaption", i)).toString();
				i += 1;
			}
		}
		return alias;
	}

	private Object getComboItems() {
		List<ComboItem> items = new ArrayList<>();
		IDataModel model = this.getModel();
		DynamicObjectCollection rowKeyobjs = model.getEntryEntity(entryKey);

		if (rowKeyobjs != null) {
			String rootUrl = UrlService.getDomainContextUrl();
			int i = 0;
			for (DynamicObject rowKeyObj : rowKeyobjs) {
				// i indexes model rows in step with the collection.
				Object imageKey = model.getValue(FIMAGE_KEY, i);
				Object caption = model.getValue("fcaption", i);
				Object value = model.getValue(fvalue, i);
				// Skipped rows still advance i, so indexes stay aligned and ComboItem seq values
				// can have gaps.
				if (ObjectUtils.isEmpty(imageKey) && ObjectUtils.isEmpty(caption) && ObjectUtils.isEmpty(value)) {
					// 全部为空的行跳过
					i += 1;
					continue;
				}
				if (StringUtils.isNotBlank(imageKey)) {
					imageKey = StringUtils.substringAfter(imageKey.toString(), rootUrl);
				}
				// An item is visible only when its cell is exactly Boolean.TRUE; null counts as
				// hidden.
				items.add(new ComboItem(i, new LocaleString(Lang.get().toString(), (String)caption), value, imageKey, (Boolean.TRUE.equals(model.getValue(ITEM_VISIBLE, i)))));
				i += 1;
			}
		}

		// The items are wrapped in ComboJsonSerializer so that DcJsonSerializer, bound to that
		// type, emits their map form under "Items"; without that key the raw list is returned.
		ComboJsonSerializer comboJson = new ComboJsonSerializer();
		comboJson.setItems(items);
		List<IDataEntityType> dts = new ArrayList<>();
		dts.add(OrmUtils.getDataEntityType(ComboJsonSerializer.class));
		DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
		Map<String, Object> mapCombo = serializer.serializeToMap(comboJson, null);
		return mapCombo.containsKey("Items") ? mapCombo.get("Items") : items;
	}

	private void deleteComboItem() {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		IDataModel model = (IDataModel) this.getView().getService(IDataModel.class);
		int[] rowIndexs = proxy.getEntryState(entryKey).getSelectedRows();
		// A first index of -1 means nothing is selected.
		if (rowIndexs.length <= 0 || rowIndexs[0] == -1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ComboItemsEditPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]),
					Integer.valueOf(3000));
			return;
		}
		model.deleteEntryRows(entryKey, rowIndexs);
		// Treats the row above the first deleted row as clicked so buttons reflect it; deleting
		// row 0 passes -1, which entryRowClick ignores.
		entryRowClick(new RowClickEvent(this, rowIndexs[0] - 1));
	}

	private void addComboItem() {
		// 新增单据体行
		IDataModel model = this.getView().getService(IDataModel.class);
		AbstractGrid grid = this.getView().getControl(entryKey);
		// 单据体数据集
		model.getDataEntity(true);
		// 创建单据体行
		int newRowKey = model.createNewEntryRow(entryKey);
		// 选中新添加行
		grid.selectRows(newRowKey, true);
	}

	/**
	 * Holder whose annotated getter tells the ORM the element type of the list, so the serializer
	 * can describe ComboItem entries.
	 */
	public static class ComboJsonSerializer {
		private List<ComboItem> items = new ArrayList<>();

		@CollectionPropertyAttribute(collectionItemPropertyType = ComboItem.class)
		public List<ComboItem> getItems() {
			return items;
		}

		public void setItems(List<ComboItem> items) {
			this.items = items;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
			case BTN_ADD:// 添加
				addComboItem();
				break;
			case BTN_DEL:// 删除
				deleteComboItem();
				break;
			case FIMAGE_KEY:// 选择图片
				showImageSelector(evt);
				break;
			case BTN_OK:
				returnData();
				break;
			default:
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("moveentryup".equals(e.getOperateKey())) {
			String cache = getPageCache().get(CACHE_KEY);
			Map<String, Object> mapping = StringUtils.isNotBlank(cache) ? (Map) SerializationUtils.fromJsonString(cache, Map.class) : new HashMap<>(16);
			EntryGrid entryGrid = (EntryGrid) this.getControl(entryKey);
			int[] selectRows = entryGrid.getSelectRows();
			// After a move up, the selection sits at the row's new position; moving row 3 to row 2
			// checks row 1, and "moveup" is disabled when row 1 is locked.
			int currentRow = selectRows[0];
			String value = (String)this.getModel().getValue(fvalue, currentRow - 1);
			String lockType = (String)mapping.get(value);
			if("lock".equals(lockType) || "speciallock".equals(lockType)) {
				this.getView().setEnable(Boolean.valueOf(false), new String[] {"moveup"});
			}
			entryRowClick(new RowClickEvent(this, currentRow));
		} else if("moveentrydown".equals(e.getOperateKey())) {
			// Moving down re-enables "moveup" without checking locks.
			this.getView().setEnable(Boolean.valueOf(true), new String[] {"moveup"});
		}
	}

	@Override
	public void entryRowClick(RowClickEvent e) {
		if (e.getRow() < 0) {
			return;
		}
		// Everything is re-enabled first so that a previous row's disabled buttons do not carry
		// over.
		this.getView().setEnable(Boolean.valueOf(true), ALL_ITEMS);
		String cache = getPageCache().get(CACHE_KEY);
		Map<String, Object> mapping = StringUtils.isNotBlank(cache) ? (Map) SerializationUtils.fromJsonString(cache, Map.class) : new HashMap<>(16);
		String value = (String)this.getModel().getValue(fvalue, e.getRow());
		String lockType = (String)mapping.get(value);
		// 上一行是通用项：
		String lastRowValue = (String)this.getModel().getValue(fvalue, e.getRow() - 1);
		String lastRowLockType = (String)mapping.get(lastRowValue);
		// btnup is disabled when the row above is locked, so an unlocked row cannot pass above a
		// locked one.
		if("lock".equals(lastRowLockType) || "speciallock".equals(lastRowLockType)) {
			this.getView().setEnable(Boolean.valueOf(false), new String[] {"btnup"});
		}
		setItemsEnable(lockType);
	}

	/**
	 * "lock" also disables add, while "speciallock" keeps add enabled; any other value changes
	 * nothing, so callers must enable the buttons beforehand.
	 */
	private void setItemsEnable(String lockType) {
		if("lock".equals(lockType)) {
			this.getView().setEnable(Boolean.FALSE, ALL_ITEMS);
		} else if("speciallock".equals(lockType)) {
			this.getView().setEnable(Boolean.FALSE, new String[] {"btnup", "btndown", "btndel"});
		}
	}

}
