/*
 * Base form plugin for a form designer page: it listens for property-button clicks on the designer
 * control, opens a modal editor form (a lookup list or a plain form) for the clicked property, and
 * writes the editor's returned values back into the designer when that form closes. The click
 * handler caches the event parameters through PropertyEditHelper and tags the close callback with
 * the "propertyEdit" action id, so closedCallBack can recognise the result and clear that cache.
 * The page cache is shared state: it supplies the model type and parent form id, and it holds a
 * pending reference-field record and the chosen preview language. Other helpers copy inheritance
 * flags between metadata maps, rewrite locale values for the enabled languages, extract property
 * values from control lists, and add a default JS plugin entry to metadata that lacks one of its
 * own. Subclasses hook in through getDesignerKey, beforeShowPropertyEdit and deleteRefField.
 */
package kd.bos.designer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.designer.property.alias.IPropertyConverter;
import kd.bos.designer.property.alias.PropertyConverterFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.lang.LangWriter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;

public class AbstractFormDesignerPlugin extends AbstractFormPlugin implements PropertyListener {

	public static final String BOS_MOBILEPREVIEW = "bos_mobilepreview";
	public static final String FORM_ID = "formId";
	public static final String PARAM_FORM = "form";
	public static final String PARAM_VALUE = "value";
	public static final String PARAM_CONTEXT = "context";
	// 属性定义关键词列表
	public static final String PARAM_ITEM = "item";
	public static final String PARAM_ITEM_ID = "itemId";
	public static final String PARAM_MODEL_TYPE = "modelType";
	public static final String PARAM_META_TYPE = "metaType";
	public static final String PARAM_PROPERTY_NAME = "propertyName";
	public static final String PARAM_DESIGNER_MODEL_TYPE = "designermodeltype";
	
	public static final String PARAM_PROPERTY_EDIT = "propertyEdit";
	/**
	 * Model types that start with this prefix are treated as mobile by preview and by the JS
	 * plugin setup.
	 */
	public static final String PREFIX_MOB = "Mob";
	public static final String PARAM_DESIGNER_PAGEID = "designerPageId";
	public static final String PARAM_MODEL_TYPE_1 = "modeltype";
	
	
	/**
	 * 设计器关键词，设计器元数据对外部key名字关键词。
	 */
	private static final String designerKey = "formdesigner";
	/**
	 * 预览多语言meta key。
	 */
	private static final String PREVIEWLANG = "preview_lang";


	/**
	 * Key of the FormDesigner control on this page; registerListener and closedCallBack both look
	 * the control up by it, so an override redirects both.
	 */
	protected String getDesignerKey() {
		return designerKey;
	}

	@Override
	public void registerListener(EventObject e) {
		// The control must exist under the designer key, otherwise adding the listener fails on a
		// null control.
		FormDesigner designer = this.getView().getControl(getDesignerKey());
		designer.addPropertyButtonClickListener(this);
	}

	/**
	 * Builds a lookup list for the bill form named by "formId", which must be present because its
	 * value is read with toString. Width and height fall back to 960px and 580px when absent.
	 */
	private FormShowParameter createListShowParameter(Map<String, Object> openParameter) {
		FormShowParameter showParameter = new ListShowParameter();
		((ListShowParameter) showParameter).setBillFormId(openParameter.get(FORM_ID).toString());
		showParameter.setCustomParam("selectaction", "FieldEdit");
		StyleCss css = new StyleCss();
		if (openParameter.containsKey("width")) {
			css.setWidth(openParameter.get("width").toString());
		} else {
			css.setWidth("960px");
		}
		if (openParameter.containsKey("height")) {
			css.setHeight(openParameter.get("height").toString());
		} else {
			css.setHeight("580px");
		}
		// The list form config of the bill supplies both the F7 lookup form id used here and the
		// plain list form id used for the listStyle case.
		FormConfig formConfig = FormMetadataCache.getListFormConfig(openParameter.get(FORM_ID).toString());
		showParameter.setFormId(formConfig.getF7ListFormId());
		showParameter.getOpenStyle().setInlineStyleCss(css);
		((ListShowParameter) showParameter).setLookUp(true);
		boolean isMultiSelect = false;
		// Only the exact string "true" enables multi-select; any other value, including a Boolean
		// true, leaves it off.
		if (openParameter.containsKey("multiSelect") && openParameter.get("multiSelect").equals("true")) {
			isMultiSelect = true;
		}
		((ListShowParameter) showParameter).setMultiSelect(isMultiSelect);
		showParameter.setShowTitle(false);
		// "modeltype" takes priority over "listStyle": only when no model type is given does
		// listStyle switch to a non-lookup list on the plain list form id.
		if (openParameter.containsKey(PARAM_MODEL_TYPE_1)) {
			String formPara = openParameter.get(PARAM_MODEL_TYPE_1).toString();
			showParameter.setCustomParam(PARAM_MODEL_TYPE_1, formPara);
		} else if (openParameter.containsKey("listStyle")) {
			((ListShowParameter) showParameter).setLookUp(false);
			showParameter.setFormId(formConfig.getListFormId());
		}
		return showParameter;
	}

	/**
	 * Handles a property-button click: a "type" of "del" (any case) is passed to deleteRefField,
	 * and every other click opens an editor form for the property.
	 */
	public void click(PropertyEvent e) {
		// Cached before branching, so the parameters are available on both paths; closedCallBack
		// clears them only after an edit returns data.
		PropertyEditHelper.cachePropEventParam(this.getView(), e);
		Map<String, Object> clickParam = e.getParam();
		if (clickParam.containsKey("type") && "del".equalsIgnoreCase((String) clickParam.get("type"))) {
			deleteRefField(e);
		} else {
			FormShowParameter showParameter;
			Map<String, Object> openParameter = (Map<String, Object>) clickParam.get(PARAM_FORM);
			// "showType" equal to "ListType" opens a lookup list; any other value builds a form
			// directly from the open parameters.
			if (openParameter.containsKey("showType") && openParameter.get("showType").equals("ListType")) {
				showParameter = createListShowParameter(openParameter);
				// For the standard-field list, the context's first element is read as the list of
				// field item maps. The one whose Id equals the clicked item is found, and a
				// non-blank RefField on it is recorded in the page cache under "delref" as JSON
				// with that item id and the "entitymeta" meta type.
				if ("bos_devpn_stanardfield".equals(((ListShowParameter) showParameter).getBillFormId())) {
					String itemId = e.getItemId();
					Map<String, Object> param = e.getParam();
					List<Map<String, Object>> fieldItems = (List<Map<String, Object>>) ((List<Object>) param.get("context")).get(0);
					for (Map<String, Object> fieldItem : fieldItems) {
						if (itemId.equals(fieldItem.get("Id"))) {
							Object refFieldObj = fieldItem.get("RefField");
							if ((refFieldObj instanceof String) && StringUtils.isNotBlank((String) refFieldObj)) {
								Map<String, Object> paramMap = new HashMap<>(5);
								paramMap.put("RefField", (String) refFieldObj);
								paramMap.put("ItemId", itemId);
								paramMap.put("MetaType", "entitymeta");
								this.getPageCache().put("delref", SerializationUtils.toJsonString(paramMap));
							}
						}
					}
				}
			} else {
				showParameter = FormShowParameter.createFormShowParameter(openParameter);
			}
			// Every editor opens modally, whichever way its show parameter was built.
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam(PARAM_ITEM_ID, e.getItemId());
			showParameter.setCustomParam(PARAM_DESIGNER_PAGEID, this.getView().getPageId());
			// The model type comes from the page cache, so it must be stored there before a click
			// for the editor to receive it.
			showParameter.setCustomParam(PARAM_MODEL_TYPE, this.getPageCache().get(PARAM_MODEL_TYPE));
			showParameter.setCustomParam(PARAM_META_TYPE, e.getMetaType());
			String propName = e.getPropertName();
			showParameter.setCustomParam(PARAM_PROPERTY_NAME, propName);
			if ("MustInputCondition".equals(propName)) {
				showParameter.setCaption(ResManager.loadKDString("必录条件设置", "AbstractFormDesignerPlugin_0", "bos-designer-plugin", new Object[0]));
			}

			showParameter.setCustomParam(PARAM_VALUE, e.getParam().get(PARAM_VALUE));
			showParameter.setCustomParam(PARAM_CONTEXT, e.getParam().get(PARAM_CONTEXT));
			showParameter.setParentFormId(getPageCache().get("openformid"));
			// Only when the designer model type is supplied does the client also get the domain
			// model version next to it.
			if (openParameter.containsKey(PARAM_DESIGNER_MODEL_TYPE)) {
				showParameter.setClientParam("modelType", openParameter.get(PARAM_DESIGNER_MODEL_TYPE));
				showParameter.setClientParam("modelver", DomainModelType.getVersion());
			}
			if ("BasdataNumber".equals(e.getPropertName())) {
				showParameter.setHasRight(true);
			}

			// bizappid is always copied from this page's own show parameter, even when null, while
			// bizext is copied only when it is not blank.
			String bizappid = (String) getView().getFormShowParameter().getCustomParam("bizappid");
			showParameter.setCustomParam("bizappid", bizappid);

			Object param = getView().getFormShowParameter().getCustomParam("bizext");
			if (StringUtils.isNotBlank(param)) {
				showParameter.setCustomParam("bizext", param);
			}

			// The action id lets closedCallBack pick out this editor's result, and the control key
			// records which designer control raised the click.
			CloseCallBack closeCallBack = new CloseCallBack(this, PARAM_PROPERTY_EDIT);
			closeCallBack.setControlKey(((Control) e.getSource()).getKey());

			showParameter.setCloseCallBack(closeCallBack);

			// Runs last before showForm, so a subclass override can read or replace any parameter
			// set above.
			beforeShowPropertyEdit(e, showParameter);

			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 显示属性编辑表单前处理，用于传递参数到属性编辑表单.
	 */
	protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
	}

	/**
	 * Applies an editor's result only for the "propertyEdit" action (case-insensitive) with
	 * non-null data. A List updates several properties at once; anything else is cast to a single
	 * property map. When an editor closes without data, the cached event parameters stay in place.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if (PARAM_PROPERTY_EDIT.equalsIgnoreCase(e.getActionId()) && e.getReturnData() != null) {
			FormDesigner designer = this.getView().getControl(getDesignerKey());
			Object returnData = e.getReturnData();
			if (returnData instanceof List) {
				designer.setProperty((List<Map<String, Object>>) returnData);
			} else {
				designer.setProperty((Map<String, Object>) returnData);
			}
			PropertyEditHelper.clearPropEventParamCache(this.getView());
		}
	}

	// 获取属性别名
	@SuppressWarnings("unchecked")
	public void getPropertyAlias(PropertyEvent e) {
		// Looks up a converter by the open parameter's formId. When none exists, nothing is sent
		// back. Otherwise the property's value is sent back to the raising designer together with
		// its converted alias.
		Map<String, Object> openParameter = (Map<String, Object>) e.getParam().get(PARAM_FORM);
		String formId = (String) openParameter.get("formId");
		IPropertyConverter cv = PropertyConverterFactory.create(formId);
		if (cv != null) {
			cv.setContext(e.getParam().get(PARAM_CONTEXT), e.getItemId());
			cv.setModelType(this.getPageCache().get(PARAM_MODEL_TYPE));
			Object value = e.getParam().get(PARAM_VALUE);
			Object alias = cv.convert(value);
			Map<String, Object> para = new HashMap<>();
			para.put(PARAM_ITEM_ID, e.getItemId());
			para.put(PARAM_META_TYPE, e.getMetaType());
			para.put(PARAM_PROPERTY_NAME, e.getPropertName());
			para.put(PARAM_VALUE, value);
			para.put("alias", alias);
			FormDesigner designer = (FormDesigner) e.getSource();
			designer.setProperty(para);
		}
	}

	/**
	 * A blank formId does nothing; otherwise modelType must be non-null. Mobile model types open
	 * the shared mobile preview form in a new window and pass the real form number as "number",
	 * while others open the form itself modally. Both get the current preview language.
	 */
	protected void preview(String formId, String modelType) {
		if (StringUtils.isNotBlank(formId)) {
			Map<String, Object> para = new HashMap<>();
			String tempNumber = formId;
			if (modelType.startsWith(PREFIX_MOB)) {
				tempNumber = "bos_mobilepreview";
			}
			para.put(FORM_ID, tempNumber);
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			if (modelType.startsWith(PREFIX_MOB)) {
				showParameter.setCustomParam("number", formId);
				showParameter.setCustomParam(PARAM_MODEL_TYPE, modelType);
				showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
				showParameter.setClientParam("preview", "true");
			} else {
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
			}
			showParameter.setCustomParam("formConfigShowLang", getPreviewLang());
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * Copies Inherit flags from originMeta's items onto the items of needFillMeta that share an
	 * Id, changing needFillMeta in place and returning it. For example, origin item {Id:"a",
	 * Inherit:true} turns fill item {Id:"a"} into {Id:"a", Inherit:true}; items with no match keep
	 * whatever flag they had. Empty or missing input returns needFillMeta unchanged.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> fillBackInheritProperty(Map<String, Object> originMeta, Map<String, Object> needFillMeta) {
		if (null == originMeta || originMeta.isEmpty() || null == needFillMeta || needFillMeta.isEmpty()) {
			return needFillMeta;
		}
		List<Map<String, Object>> items = (List<Map<String, Object>>) needFillMeta.get("Items");
		if (null == items) {
			return needFillMeta;
		}
		Map<String, Boolean> inheritMap = getInheritMap(originMeta);
		for (Map<String, Object> item : items) {
			String id = (String) item.get("Id");
			if (StringUtils.isNotBlank(id) && inheritMap.containsKey(id)) {
				item.put("Inherit", inheritMap.get(id));
			}
		}

		return needFillMeta;
	}

	/**
	 * 切换本地化预览语言.
	 * @param lang 语言ISO标准编码，如zh-CN。
	 */
	protected void switchPreviewLang(String lang) {
		// A blank language is ignored, so the previous choice stays in effect.
		if (StringUtils.isNotBlank(lang)) {
			this.getPageCache().put(PREVIEWLANG, lang);
		}
	}

	/**
	 * 得到当前预览多语言编码.
	 */
	protected String getPreviewLang() {
		Object lang = this.getPageCache().get(PREVIEWLANG);
		// With no language chosen yet, preview uses the language of the current request.
		return lang == null ? RequestContext.get().getLang().toString() : lang.toString();
	}

	/**
	 * Maps item Id to its Inherit flag. Items with a blank Id or no flag are skipped, and for a
	 * duplicate Id the later item overwrites the earlier.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Boolean> getInheritMap(Map<String, Object> meta) {
		Map<String, Boolean> inheritMap = new HashMap<>();
		if (null == meta || meta.isEmpty()) {
			return inheritMap;
		}
		List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get("Items");
		if (null == items || items.isEmpty()) {
			return inheritMap;
		}
		items.stream().forEach(item -> {
			String id = (String) item.get("Id");
			Boolean inherit = (Boolean) item.get("Inherit");
			if (StringUtils.isNotBlank(id) && null != inherit) {
				inheritMap.put(id, inherit);
			}
		});
		return inheritMap;
	}

	/**
	 * 删除引用字段.
	 */
	protected void deleteRefField(PropertyEvent e) {
	}
	
	/**
	 * 复原locale.
	 * @param metadata 元数据
	 * @param localeItems 本地化数据
	 * @param excludeLang 排除
	 */
	protected void restoreLang(AbstractMetadata metadata, List<Map<String, Map<String, Object>>> localeItems, String excludeLang) {
		// Rewrites locale values of the metadata for every enabled language except excludeLang.
		// For example, with zh_CN and en_US enabled and excludeLang "zh_CN", only en_US values are
		// written. Nothing happens when localeItems is null or empty.
		if (localeItems == null || localeItems.isEmpty()) {
			return;
		}
		MetadataSerializer serializer = new MetadataSerializer(metadata.getModelType());
		LangWriter writer = new LangWriter(serializer.getBinder(), metadata, localeItems);
		List<String> langs = new ArrayList<>();
		// 设计器语言版本
		IInteService inteService = ServiceFactory.getService(IInteService.class);
		// 获取设计器语言版本
		List<String> designerLangs = new ArrayList<>();
		List<EnabledLang> languages = inteService.getEnabledLang();
		if (null != languages && !languages.isEmpty()) {
			for (EnabledLang lang : languages) {
				if (StringUtils.isNotBlank(lang.getNumber())) {
					designerLangs.add(lang.getNumber());
				}
			}
		}
		// When the service reports no usable language numbers, a fixed list of three languages is
		// used instead.
		if (null == designerLangs || designerLangs.isEmpty()) {
			designerLangs = Arrays.asList("zh_CN", "zh_TW", "en_US");
		}
		for (String dlang : designerLangs) {
			if (!dlang.equals(excludeLang)) {
				langs.add(dlang);
			}
		}
		writer.setLoaceValue(langs);
	}
	
	
	/**
	 * 从接口获取的列表中抽取控件的属性.
	 * @param type 类
	 * @param elements 列表
	 * @param propNames 属性名称列表
	 * @return 抽取结果
	 */
	protected Map<String, Map<String, Object>> extractControlAttribute(Class<? extends ControlAp> type, List<? extends ControlAp> elements, List<String> propNames) {
		// Returns, per element, the non-null values of the requested properties, keyed by
		// String.valueOf of its primary key. A null key therefore becomes "null", and a repeated
		// key keeps the last element. Unknown property names are dropped, and elements that are
		// null, not instances of type, or have all requested values null are left out. elements
		// and propNames must be non-null.
		Map<String, Map<String, Object>> result = new HashMap<>(elements.size());
		IDataEntityType dt = OrmUtils.getDataEntityType(type);
		ISimpleProperty pkProp = dt.getPrimaryKey();
		List<IDataEntityProperty> propertyList = new ArrayList<>(propNames.size());
		for (String propName : propNames) {
			IDataEntityProperty prop = dt.getProperties().get(propName);
			if (prop != null) {
				propertyList.add(prop);
			}
		}
		// Without a primary key or any known property, the result stays empty.
		if (pkProp != null && !propertyList.isEmpty()) {
			for (Object element : elements) {
				if (element != null && type.isAssignableFrom(element.getClass())) {
					String pkValue = String.valueOf(pkProp.getValue(element));
					Map<String, Object> propDataMap = new HashMap<>(propertyList.size());
					for (IDataEntityProperty prop : propertyList) {
						Object propData = prop.getValue(element);
						if (propData != null) {
							propDataMap.put(prop.getName(), propData);
						}
					}
					if (propDataMap.size() > 0) {
						result.put(pkValue, propDataMap);
					}
				}
			}
		}
		return result;
	}


	/**
	 * Script type value matched against "cbox_script_type" when looking for this form's existing
	 * JS plugin records.
	 */
	private static final String JS_PLUGIN_TYPE = "14";
	/**
	 * 设计器读元数据时如果没有有初始化JS插件的meta，手动添加上一个默认的本表单特有插件对象，并分配本表单下独特的插件编号
	 * 
	 * @param designerMetadata 设计器meta
	 */
	@SuppressWarnings("unchecked")
	protected void initializeJsPluginForOldMeta(Map<String, Object> designerMetadata) {
		// Expects "formmeta" to be present; when it has Items, the list must be non-empty because
		// its first entry is taken as the root.
		Map<String, Object> formMeta = (Map<String, Object>) designerMetadata.get("formmeta");
		String formId = (String) formMeta.get("Id");
		String formNumber = (String) formMeta.get("Key");
		String formName = (String) formMeta.get("Name");
		String modelType = (String) designerMetadata.get("modelType");
		List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get("Items");
		if (items != null) {
			Map<String, Object> rootApMap = items.get(0);
			// The root's plugin is mobile only when the model type has the mobile prefix, while a
			// nested MobMeta root always gets a mobile plugin whose source number is suffixed with
			// "_mob".
			innerAddJsPlugin(rootApMap, formId, formNumber, formName, modelType, modelType.startsWith(PREFIX_MOB));
			Map<String, Object> mobMeta = (Map<String, Object>) rootApMap.get("MobMeta");
			if (mobMeta != null) {
				List<Map<String, Object>> mobItems = (List<Map<String, Object>>) mobMeta.get("Items");
				if (mobItems != null) {
					Map<String, Object> mobRootApMap = mobItems.get(0);
					innerAddJsPlugin(mobRootApMap, formId, formNumber + "_mob", formName, modelType, true);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void innerAddJsPlugin(Map<String, Object> rootApMap, String formId, String formNumber, String formName, String modelType, boolean isMob) {
		boolean hasSelfPageJsPlugin = false;
		if (rootApMap.get("JsPlugins") != null) {
			List<Map<String, Object>> jsPlugins = (List<Map<String, Object>>) rootApMap.get("JsPlugins");
			for (Map<String, Object> jsPlugin : jsPlugins) {
				if (jsPlugin.get("Inherit") == null || !(boolean) jsPlugin.get("Inherit")) {
					hasSelfPageJsPlugin = true;
					break;
				}
			}
			if (!hasSelfPageJsPlugin) {

				Plugin selfPlugin = createJsPlugin(formId, formNumber, formName, jsPlugins.size(), isMob);
				jsPlugins.add(new MetadataSerializer(modelType).serializeToMap(selfPlugin));
			}
		} else {

			Plugin selfPlugin = createJsPlugin(formId, formNumber, formName, 0, isMob);
			List<Map<String, Object>> jsPlugins = new ArrayList<>(1);
			jsPlugins.add(new MetadataSerializer(modelType).serializeToMap(selfPlugin));
			// With no JsPlugins list at all, a new one-entry list is created, and its plugin gets
			// row key 0.
			rootApMap.put("JsPlugins", jsPlugins);
		}
	}

	/**
	 * Reuses an existing script key when a stored record's classname is exactly formId + "_" + key
	 * (or formId + "_mob_" + key for mobile); otherwise a new short UUID is used. For example,
	 * formId "F1" with record key "abc" and classname "F1_abc" yields fpk "abc" and class name
	 * "F1_abc".
	 */
	private Plugin createJsPlugin(String formId, String formNumber, String formName, int rowKey, boolean isMob) {
		String likeValue = formId + "%";
		if (isMob) {
			likeValue = formId + "_mob%";
		}
		// The LIKE prefix also matches other class names that start with the form id; the exact
		// comparison below keeps only the one built from the record's own key.
		QFilter[] qFilter = { new QFilter("classname", "like", likeValue), new QFilter("cbox_script_type", "=", JS_PLUGIN_TYPE) };
		Map<Object, DynamicObject> queryMap = BusinessDataReader.loadFromCache("ide_pluginscript", "id, classname", qFilter);
		String scriptId = "";
		if (!CollectionUtils.isEmpty(queryMap)) {
			for (Map.Entry<Object, DynamicObject> pluginItem : queryMap.entrySet()) {
				// The map key is the record's primary key, read here as a String so it can be
				// rebuilt into a class name.
				String dbFpk = (String) pluginItem.getKey();
				DynamicObject plugin = pluginItem.getValue();
				String dbClassName = plugin.getString("classname");
				String className = formId + "_" + dbFpk;
				if (isMob) {
					className = formId + "_mob_" + dbFpk;
				}
				if (className.equals(dbClassName)) {
					scriptId = dbFpk;
					break;
				}
			}
		}

		Plugin selfPlugin = new Plugin();
		if (StringUtils.isBlank(scriptId)) {
			scriptId = Uuid8.generateShortUuid();
		}
		selfPlugin.setFpk(scriptId);
		// The class name is rebuilt from the chosen fpk with the same pattern used in the search,
		// so a reused key keeps its stored class name.
		String className = formId + "_" + selfPlugin.getFpk();
		if (isMob) {
			className = formId + "_mob_" + selfPlugin.getFpk();
		}
		selfPlugin.setClassName(className);
		selfPlugin.setEnabled(true);
		selfPlugin.setSourceNumber(formNumber);
		selfPlugin.setSourceName(new LocaleString(formName));
		selfPlugin.setRowKey(rowKey);
		return selfPlugin;
	}
}
