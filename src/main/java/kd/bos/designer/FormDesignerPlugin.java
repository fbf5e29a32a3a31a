/*
 * Drives the form designer page. It loads a form's designer metadata by the page-cached id, or
 * builds a blank or print template for a new form, opens it in the main "formdesigner" control and
 * sets the view and toolbar buttons by model type. The list and mobile views load a sub-designer
 * into "subformdesigner". Before a view switch or a save, commitSubDesignerData writes that
 * sub-designer's result back into the root formmeta item. Saving passes a chain of guards and
 * calls a pluggable save function, then refreshes the page cache and writes logs, git data and
 * field mappings. The page cache holds the state shared between events.
 */
package kd.bos.designer;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.designer.bizobjext.BizObjectExtDesignerPlugin;
import kd.bos.designer.bizobjext.DesignerDataUtil;
import kd.bos.designer.bizobjext.ExtDeployDesignerData;
import kd.bos.designer.bizobjext.TempSaveDesignerData;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.dao.GitSaveMetadata;
import kd.bos.designer.dao.LibAddress;
import kd.bos.designer.dao.MetadataUtil;
import kd.bos.designer.dao.OperationInfo;
import kd.bos.designer.property.BillListCDWDesignerPlugin;
import kd.bos.designer.property.ListDesignerValidator;
import kd.bos.designer.property.MobBillDesignerPlugin;
import kd.bos.devportal.common.FieldsType;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.entity.property.PictureProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.events.NameCombineCreateUIElemntListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.AfterAddControlEvent;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.CreateOperationUtils;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.isv.IsvParamCache;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignerMetas;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.MetadataConverter;
import kd.bos.metadata.dao.converter.PrintMetadataConverter;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.form.Style;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;
import kd.bos.param.ParameterReader;
import kd.bos.service.IFormDesignService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.servicehelper.util.GitPermissionUtil;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;

public class FormDesignerPlugin extends AbstractFormDesignerPlugin implements TabSelectListener, ShortCutKeyListener,
		AfterAddControlListener {

	private static final Log log = LogFactory.getLog(FormDesignerPlugin.class);
	/**
	 * Close-callback action id of the deploy dialog opened by the TEST_DEPLOY button.
	 * closedCallBack reacts to it only when the returned map contains "success"; it then restores
	 * the cached "deploydata" content and saves it through ExtDeployDesignerData.
	 */
	public static final String CALLBACK_DOPUBLISH = "dopublish";
	/**
	 * Static, so every instance of this plugin shares it. getOrCreateDesignService creates it
	 * lazily from the class name "kd.bos.designer.PrintDesignerService", and it is used only on
	 * print-template paths: the edit check, preview, and the before and after save hooks.
	 */
	private static IFormDesignService formDesignService;

	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	/**
	 * Page-cache key for the model type the designer was opened with. It is written near the end
	 * of afterBindData and read by registerListener, save, preview, publish and the XML-edit
	 * callback.
	 */
	private static final String MODE_TYPE = "modelType";

	private static final String CONTEXT = "context";

	private static final String VALUE = "value";

	private static final String LANGUAGE = "language";

	private static final String DESIGNER_PARAMS = "designerparams";

	private static final String FORM_ID = "formId";

	/**
	 * Key of the form part of the designer metadata map. Its "Items" list holds the form's
	 * elements, and element 0 is the root item that carries the ListMeta, MobMeta and MobListMeta
	 * sub-designer contents.
	 */
	private static final String FORM_META = "formmeta";

	private static final String BIZ_APPID = "bizappid";

	private static final String OPEN_FORM_ID = "openformid";

	/**
	 * Locale items are kept out of the content the designer shows. They are stored here as JSON
	 * and put back into the content before saving, XML editing or a language switch.
	 */
	private static final String LOCALE_ITEMS = "localeItems";

	private static final String ENTITY_TREE = "entitytree";

	private static final String OUTLINE = "outline";
	
	/**
	 * JSON of the content as last loaded or saved. saveData passes it to the save function as the
	 * old content, and analyseSaveResult replaces it after each successful save.
	 */
	private static final String OLD_METADATA = "oldmetadata";

	/**
	 * JSON snapshot of the main designer content with the active sub-designer's formmeta merged
	 * in. setRealtimeMetadataPageCache writes it, and it is cleared after load and after a
	 * successful save.
	 */
	private static final String REALTIME_METADATA = "realtimemetadata";

	/**
	 * Page-cache key holding the last known modification time, in epoch milliseconds as a string.
	 * checkMetaModifier compares it with the stored metadata's date.
	 */
	private static final String MODIFY_DATE = "modifyDate";

	/**
	 * Caches the result of isOldView so that calls made without metadata, such as the one after
	 * XML editing, reuse the answer computed at load.
	 */
	private static final String IS_OLD_VIEW = "isOldView";

	private static final String ITEMS = "Items";

	private static final String ENTITY_META = "entitymeta";

	private static final String PROPERTY_NAME = "propertyName";

	private static final String ZH_CN = "zh_CN";
	
	private static final String PARAM_TYPE = "paramType";
	
	private static final String GET_USER_THEME = "getUserTheme";

	private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";

	private static final String BIZ_UNIT = "bizunit";

	public static final String NUMBER = "number";
	
	public static final String PREVIEW = "preview";

	public static final String EXPORT = "export";
	
	public static final String LIST_PREVIEW = "listpreview";
	
	public static final String PUBLISH = "publish";
	
	public static final String SAVE = "save";
	
	public static final String TEST_SAVE = "testsave";
	
	public static final String TEST_DEPLOY = "testdeploy";
	
	public static final String BTN_PC = "btnpc";

	public static final String BTN_MOBILE = "btnmobile";
	
	public static final String BTN_PC_LIST = "btnpclist";

	public static final String BTN_MOBILE_LIST = "btnmobilelist";
	
	private static final String BTN_JS = "btnjs";
	private static final String BTN_JS_MOB = "btnjsmob";
	
	public static final String BTN_XML = "btnxml";

	public static final String BTN_LOG = "btnlog";
	
	public static final String BTN_USER = "btnuser";
	
	public static final String LIST_META = "ListMeta";
	
	public static final String MOB_META = "MobMeta";
	
	public static final String MOB_LIST_META = "MobListMeta";
	
	public static final String FORM_DESIGNER = "formdesigner";
	
	public static final String SUB_FORM_DESIGNER = "subformdesigner";
	
	public static final String TAB_DESIGNERS = "tabdesigners";
	
	public static final String DESIGNER = "designer";
	
	/**
	 * Page-cache key naming the designer control being edited. changeView sets it to
	 * "subformdesigner", switchToMainDesigner clears it, and showJSScriptEditor falls back to
	 * "formdesigner" when it is blank.
	 */
	public static final String DESIGNER_KEY = "designer_key";

	public static final String SUPERADMIN_DEFAULT_ICON = "/icons/pc/other/superAdministrators_38_38.png";
	
	public static final String ISV_KINGDEE = "kingdee";
	
	public static final String FORM_EXT = "_ext";

	/**
	 * Version marker read from the designer metadata at load. checkMetadataVersion refuses to save
	 * when the stored metadata carries a different value.
	 */
	private static final String MERGE_VERSION = "mergeVersion";
	private static final String SHOW_FORM_LANG_PARAM = "formConfigShowLang";
	private static final String GITMSG = "gitmsg";
	protected static final String DO_DELETE = "doDelete";
	protected static final String DELETE_FILED_REFERENCED_LIST = "deleteReferencedList";
	protected static final String DELETE_FILED_REFERENCED_LIST_LIST_META = "deleteReferencedList_ListMeta";
	protected static final String DELETE_FILED_REFERENCED_LIST_MOB_META = "deleteReferencedList_MobMeta";
	protected static final String DELETE_FILED_REFERENCED_LIST_MOB_LIST_META = "deleteReferencedList_MobListMeta";
	/**
	 * Close-callback id of the metadata log dialog; closedCallBack handles only its "restore"
	 * action.
	 */
	private static final String METADATA_MERGE_CALL_BACK = "metadataMergeCallBack";

	private static final boolean BOOLEAN_TRUE = true;

	private static final boolean BOOLEAN_FALSE = false;
	/**
	 * Page-cache key set to "testsave" or "testdeploy" by the light-extension buttons. writeLog
	 * picks the log type from it for bizext sessions, and showMetadataLog forwards it to the log
	 * dialog.
	 */
	private static final String BIZ_OPERATE_KEY = "bizOperateKey";

	/**
	 * Copies the id, bizappid and number custom parameters into the page cache, where the later
	 * handlers read them. bizappid is stored even when absent, while id and number are stored only
	 * when present.
	 */
	@Override
	public void initialize() {
		super.initialize();
		FormShowParameter showParameter = getView().getFormShowParameter();
		String id = (String) showParameter.getCustomParam("id");
		String bizAppId;
		if (id != null) {
			getPageCache().put("id", id);
		}
		bizAppId = (String) showParameter.getCustomParam("bizappid");
		getPageCache().put("bizappid", bizAppId);
		String number = (String)showParameter.getCustomParam("number");
		if (number != null) {
			getPageCache().put("number",number);
		}
	}
	
	/**
	 * For "QueryListModel", the list element listener and a QueryListDesigner replace the
	 * superclass registration; any other model type lets the superclass register its own
	 * listeners. Until afterBindData has stored the model type, the cached value is null, so the
	 * superclass branch is taken.
	 */
	@Override
	public void registerListener(EventObject e) {
		String modeltype = (String)getPageCache().get(MODE_TYPE);
		FormDesigner designer = (FormDesigner) getView().getControl(this.getDesignerKey());
		designer.addCreateUIElemntListener(new NameCombineCreateUIElemntListener(getView()));
		if ("QueryListModel".equals(modeltype)) {
			designer.addCreateUIElemntListener(new ListCreateUIElemntListener(getView()));
			AbstractFormDesignerPlugin plugin = new QueryListDesigner();
			plugin.setView(getView());
			designer.addPropertyButtonClickListener(plugin);
		} else {
			super.registerListener(e);
		}
		// One click handler serves all fifteen toolbar buttons, and click dispatches on the button
		// key. BTN_USER has no case there and falls to the default.
		this.addClickListeners(SAVE,PREVIEW,EXPORT,PUBLISH,BTN_PC,BTN_MOBILE,BTN_PC_LIST,BTN_MOBILE_LIST,BTN_XML,BTN_USER,BTN_LOG,TEST_SAVE,TEST_DEPLOY,BTN_JS,BTN_JS_MOB);
		Tab tab = (Tab) this.getControl("tabdesigners");
		tab.addTabSelectListener(this);
		// Attaches the property-button plugin of whichever sub-view the page cache names as
		// active, so an open sub-view keeps its property handling.
		attachSubDesigner();
		designer.addShortCutKeyListener(this);
		designer.addAfterAddControlListener(this);
		designer.addCreateUIElemntListener(new ExchangeRateGroupCreateUIElemntListener());
		// The companion extension plugin registers its own listeners after these.
		bizObjectExtDesignerPlugin.registerListener(e);
	}
	
	/**
	 * Companion plugin for business-object extension sessions. setView, registerListener and
	 * afterBindData forward to it, so it works on the same view as this plugin.
	 */
	private BizObjectExtDesignerPlugin bizObjectExtDesignerPlugin = new BizObjectExtDesignerPlugin();

	@Override
	public void setView(IFormView formView) {
		super.setView(formView);
		this.bizObjectExtDesignerPlugin.setView(formView);
	}
	
	/**
	 * Chooses a property-button plugin for "subformdesigner" from the cached active view. ListMeta
	 * and MobListMeta get BillListCDWDesignerPlugin plus a list element listener, flagged as
	 * mobile for MobListMeta. MobMeta gets MobBillDesignerPlugin. Any other value, including a
	 * blank one, attaches no plugin.
	 */
	private void attachSubDesigner() {
		String designerName = (String)getPageCache().get("designer");
		AbstractFormDesignerPlugin plugin = null;
		FormDesigner designer = (FormDesigner) getView().getControl("subformdesigner");
		if (LIST_META.equals(designerName) || MOB_LIST_META.equals(designerName)) {
			plugin = new BillListCDWDesignerPlugin();
			ListCreateUIElemntListener listCreateUIElemntListener = new ListCreateUIElemntListener(getView());
			listCreateUIElemntListener.setMobList(MOB_LIST_META.equals(designerName));
			designer.addCreateUIElemntListener(listCreateUIElemntListener);
		}
		else if (MOB_META.equals(designerName)) {
			plugin = new MobBillDesignerPlugin();
		}
		if (designer != null && plugin != null) {
			plugin.setView(getView());
			designer.addPropertyButtonClickListener(plugin);
			designer.addAfterAddControlListener(this);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void openSubDesigner(PropertyEvent e) {
		FormDesigner designer = (FormDesigner) getView().getControl("subformdesigner");
		Map<String, Object> tMap = null;
		
		// Only MobMeta uses the mobile bill plugin; ListMeta, MobListMeta and any other name go
		// through the list plugin.
		if (MOB_META.equals(e.getPropertName())) {
			MobBillDesignerPlugin plugin = new MobBillDesignerPlugin();
			plugin.setView(getView());
			tMap = plugin.loadData(designer, e.getParam().get(CONTEXT), e.getPropertName(), e.getParam().get(VALUE), (String)e.getParam().get(LANGUAGE));
		}
		else {
			BillListCDWDesignerPlugin plugin = new BillListCDWDesignerPlugin();
			plugin.setView(getView());
			tMap = plugin.loadData(designer, e.getParam().get(CONTEXT), e.getPropertName(), e.getParam().get(VALUE), (String)e.getParam().get(LANGUAGE));
		}
		Tab tab = (Tab) this.getControl("tabdesigners");
		tab.activeTab("tabpagesubdesigner");
		Map<String, Object> params = new HashMap<>(3);
		params.put("itemId", e.getItemId());
		params.put("metaType", e.getMetaType());

		tMap.put(DESIGNER_PARAMS, params);
		tMap.put(DESIGNER, e.getPropertName());
		// Cached so that attachSubDesigner, tabSelected and doPreview know which view is active.
		getPageCache().put(DESIGNER, e.getPropertName());
		
	}
	

	/**
	 * A session counts as a business-object extension only when the "bizext" custom parameter is
	 * the string "true".
	 */
	private boolean isBizObjExt() {
		return "true".equals(getView().getFormShowParameter().getCustomParam("bizext"));
	}
	
	/**
	 * Returns true when the developer information cannot be read. On the KDException path it
	 * clears the ISV parameter flag, disables Save and shows the exception message. On success the
	 * flag set at the start stays in place.
	 */
	private boolean isInValidIsv() {
		try {
			IsvParamCache.setIsvParam(true);
			ISVService.getISVInfo().getId();
			return false;
		} catch (KDException kde) {
			log.error(kde);
			IsvParamCache.remove();
			getView().setEnable(Boolean.valueOf(false), new String[] { "save" });
			getView().showErrorNotification(String.format(ResManager.loadKDString("%s，请重新导入开发商资质文件。", "MainPlugin_13", "bos-devportal-plugin", new Object[0]), new Object[] {kde.getMessage() }));
			return true;
		}
	}

	/**
	 * Production rules apply only when the environment reports production, the page was not opened
	 * with a "plmstart" parameter, and the session is not bizext.
	 */
	private boolean isProductEnv() {
		return (EnvTypeHelper.isProductEnv()) && (getView().getFormShowParameter().getCustomParam("plmstart") == null) && !isBizObjExt();
	}

	/**
	 * Applies environment restrictions once the page's data is created, before any editing.
	 */
	@Override
	public void afterCreateNewData(EventObject evt) {
		// Parsed as (production and not print) or invalid developer. Because || short-circuits,
		// isInValidIsv and its notification run only when the first part is false.
		if (isProductEnv() && !isPrintModel() || isInValidIsv()) {
			getView().setVisible(Boolean.valueOf(false), new String[]{SAVE});
		}
		// Extension forms in production also get the modal guide page "ide_secdev_patch_guide".
		if (isProductEnv() && isExtendForm()) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("ide_secdev_patch_guide");
			parameter.getOpenStyle().setShowType(ShowType.Modal); 
			getView().showForm(parameter);
		}
		//平台进行升级提示
		if (!isExtendForm() && EnvTypeHelper.isDeploying()) {
			// This notice appears only for forms that are not extensions; saveData blocks every
			// save during deployment regardless.
			String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "FormDesignerPlugin_31", BOS_DESIGNER_PLUGIN, new Object[0]);
			getView().showMessage(msg);
		}
		// For print templates, the design service decides whether the template named by the "id"
		// parameter may be edited. When it may not, Save is disabled at once instead of failing
		// later in saveData.
		if (isPrintModel()) {
			FormShowParameter showParameter = getView().getFormShowParameter();
			String tplId = (String) showParameter.getCustomParam("id");
			if (!getOrCreateDesignService().isCanEditTpl(tplId)) {
				getView().setEnable(Boolean.valueOf(false), new String[] { "save" });
				getView().showErrorNotification(ResManager.loadKDString("保存失败，套打模板的创建组织和当前组织不一致。", "FormDesignerPlugin_33", BOS_DESIGNER_PLUGIN, new Object[0]));
			}
		}
	}

	/**
	 * Looks up the owning app id of a form design row. The parameter type 12 is
	 * java.sql.Types.VARCHAR, and a missing row yields "" rather than null.
	 */
	private String getAppIdByFormId(String id) {
		String sql = "select fbizappid from t_meta_formdesign where fid = ?";
		SqlParameter[] params = new SqlParameter[] { new SqlParameter(":fid", 12, id) };
		return DB.query(DBRoute.meta, sql, params, (ResultSetHandler<String>)(rs) -> {
			String id1 = "";
			if (rs.next()) {
				id1 = rs.getString(1);
			}
			return id1;
		});
	}

	/**
	 * True only when the design row for the cached id has ftype "2". A missing row yields "" and
	 * therefore false.
	 */
	private boolean isExtendForm() {
		String sql = "select ftype from t_meta_formdesign where fid = ?";
		SqlParameter[] params = new SqlParameter[] { new SqlParameter(":fid", 12, getPageCache().get("id")) };
		String type = DB.query(DBRoute.meta, sql, params, (ResultSetHandler<String>)(rs) -> {
			String ftype = "";
			if (rs.next()) {
				ftype = rs.getString(1);
			}
			return ftype;
		});
		return "2".equals(type);
	}

	/**
	 * Opens the designer after data binding. An existing form's metadata is loaded in the request
	 * language and given the subsystem, developer, app number, app id and paste options; a new
	 * form gets a template built from the "newParam" parameter. The result is cached: model type,
	 * open form id, locale items, and the old and origin snapshots. The view buttons are then set,
	 * and the "hideFormListButton" or "tabKey" parameter may open a sub-view straight away.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void afterBindData(EventObject e) {

		// Any request language other than simplified or traditional Chinese switches the header
		// image to the English logo.
		if (!RequestContext.get().getLang().equals(Lang.zh_CN) && !RequestContext.get().getLang().equals(Lang.zh_TW)) {
			Image image = (Image) getControl("imageap");
			image.setUrl("/images/pc/other/Dev_platform_logo_en.png");
		}
		String hideFormListButton =(String) getView().getFormShowParameter().getCustomParam("hideFormListButton");
		// Export starts hidden for every model type, and nothing later in this method shows it
		// again.
		getView().setVisible(Boolean.valueOf(false), new String[] { "export" });
		if ("true".equals(getView().getFormShowParameter().getCustomParam("ext"))) {
			getView().setVisible(Boolean.valueOf(false), new String[] { "btnxml" });
		}
		FormDesigner designer = (FormDesigner) getView().getControl(this.getDesignerKey());
		String id = getPageCache().get("id");
		String openFormId = "";
		String modelType = "";
		Map<String, Object> designerMetadata = null;
		if (id != null) {
			// When this gives null, the form is not opened and only the common steps below run.
			designerMetadata = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
			if (designerMetadata != null) {
				// The formmeta Key is the form number. It is kept as the open form id for
				// initDesignerView, the XML-edit callback and the key-change check after saving.
				openFormId = (String)((Map<String,Object>)designerMetadata.get(FORM_META)).get("Key");
				initializeJsPluginForOldMeta(designerMetadata);
				recordTimeAndAquireMutex(openFormId, designerMetadata);
				// Cached for checkMetadataVersion, which compares it with the stored value at save
				// time.
				getPageCache().put(MERGE_VERSION, (String)designerMetadata.get(MERGE_VERSION));
				modelType= (String)designerMetadata.get("modelType");
				designerMetadata.put("subSystem", 1);
				Map<String, Object> formmeta = (Map<String, Object>) designerMetadata.get(FORM_META);
				// Metadata whose Isv is "kdprod" keeps that value; all other metadata is labelled
				// with the current developer id.
				if (formmeta!=null&&"kdprod".equals((String)formmeta.get("Isv"))) {
					designerMetadata.put("isv", formmeta.get("Isv"));
				}
				else {
					designerMetadata.put("isv", ISVService.getISVInfo().getId());
				}
				String bizappId = (String) getView().getFormShowParameter().getCustomParam(BIZ_APPID);
				// When the caller passed no app id, it is read from the form design row.
				if(StringUtils.isBlank(bizappId)){
					bizappId =  getAppIdByFormId(id);
				}
				if ("PrintModel".equals(modelType)) {
					getView().setVisible(Boolean.valueOf(false), new String[] { "listpreview" });
					getView().setVisible(Boolean.valueOf(false), new String[] { "publish" });
					getView().setVisible(Boolean.valueOf(false), new String[] { "export" });
				}
				// Publish is visible only for ParameterFormModel types. This line also overrides
				// the print-model hiding just above.
				getView().setVisible((Boolean) modelType.startsWith("ParameterFormModel"), new String[] { "publish" });
				designerMetadata.put("appNum", AppReader.getAppNumberById(bizappId));
				designerMetadata.put(BIZ_APPID, bizappId);

				Map<String, Object> options = new HashMap<>(3);
				// Pasting entities is disabled for bill and base forms whose EntityId differs from
				// their own id, for example a form whose entity belongs to another design id.
				if (formmeta != null && !StringUtils.equals(String.valueOf(formmeta.get("EntityId")), id)
						&& ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType))) {
					options.put("isNotAllowPasteEntity", true);
				}
				designerMetadata.put("options", options);
				designer.open(modelType, designerMetadata);
				designer.sendFieldProsLock(DesignerUtils.getSpecialPropsExtensible(id));
				// Client locale items are taken out of the map before it is cached and are sent to
				// the designer separately.
				Map<String, Map<String, Object>> clientLocaleItems = (Map<String, Map<String, Object>>) designerMetadata.remove("clientLocaleItems");
				designer.sendMulLangProperty(clientLocaleItems);
			}
		}
		else {
			FormShowParameter showParameter = getView().getFormShowParameter();
			Map<String, Object> newParam = (Map<String, Object>) showParameter.getCustomParam("newParam");
			if (newParam != null) {
				modelType = (String) newParam.get(MODE_TYPE);
				// For a new form the id comes from the generated template, so the field-lock
				// request below targets that id.
				designerMetadata = createBlackTemplate(newParam);
				if(designerMetadata != null) {
					id=(String) designerMetadata.get("id");
				}
				designer.open(modelType, designerMetadata);
				designer.sendFieldProsLock(DesignerUtils.getSpecialPropsExtensible(id));
			}
		}

		// A new form keeps openFormId as "", so the open form id is cached only when an id exists.
		if (StringUtils.isNotBlank(id)) {
			getPageCache().put(OPEN_FORM_ID, openFormId);
		}
		getPageCache().put(MODE_TYPE, modelType);
		if (designerMetadata != null) {
			// Locale items are removed from the metadata here, so the OLD_METADATA and
			// originMetadata snapshots below exclude them. saveData puts them back from this
			// cache.
			getPageCache().put(LOCALE_ITEMS, SerializationUtils.toJsonString(designerMetadata.remove(LOCALE_ITEMS)));
		}
		initDesignerView(openFormId, modelType, designerMetadata);
		getView().setVisible(Boolean.valueOf(false), new String[]{"back"});
		// The main designer is active after loading, so any cached snapshot or view name is
		// dropped.
		getPageCache().remove(REALTIME_METADATA);
		getPageCache().remove(DESIGNER);
		setTabColor("btnpc");
		if ("QueryListModel".equals(modelType)) {
			designer.resetSideBar(new String[]{ENTITY_TREE, OUTLINE});
		}
		// OLD_METADATA is replaced after each save, while originMetadata keeps the load-time
		// content for MetaIsvCheck in analyseSaveResult.
		getPageCache().put(OLD_METADATA, SerializationUtils.toJsonString(designerMetadata));
		//缓存一份最初始的元数据
		getPageCache().put("originMetadata", SerializationUtils.toJsonString(designerMetadata));
		
		if (null != designerMetadata && !designerMetadata.isEmpty()) {
			// Only the notification matters here. The return value is not used, so a resource
			// owned by another developer still opens.
			resourceCheck(designerMetadata);
			
			// The title is the plain caption, then the full locale caption in the current
			// language, then the first non-blank translation. For example, a blank
			// current-language entry with text in another locale shows that text.
			String browerTitle = (String) designerMetadata.get("caption");
			if (StringUtils.isBlank(browerTitle)) {
				Map<String, String> fullCaption = (Map<String, String>) designerMetadata.get("fullLocaleCaption");
				LocaleString localeCaption = (fullCaption == null) ? new LocaleString("") : LocaleString.fromMap(fullCaption);
				browerTitle = localeCaption.toString();

				if (StringUtils.isBlank(browerTitle) && localeCaption.size() > 0) {
					browerTitle = (String) localeCaption.values().stream().filter(t -> {
						return StringUtils.isNotBlank(t);
					}).findFirst().orElseGet(() -> {
						return "";
					});
				}
			}
			getView().executeClientCommand("setCaption", new Object[] { browerTitle });
		}
		switchPreviewLang(RequestContext.get().getLang().toString());
		// "yes" hides the PC buttons and opens the mobile view directly. commitSubDesignerData
		// returns true whenever the sub-designer has nothing to commit.
		if("yes".equals(hideFormListButton)){
			if(commitSubDesignerData()){
				getView().setVisible(Boolean.FALSE, new String[]{BTN_PC,BTN_PC_LIST});
				changeView(MOB_META,designerMetadata);
				setTabColor(BTN_MOBILE);
			}
		}
		if(commitSubDesignerData()){
			// The "tabKey" parameter ("listmeta", "mobmeta" or "moblistmeta") selects the sub-view
			// that opens first; any other value keeps the main designer.
			String tabKey = (String) getView().getFormShowParameter().getCustomParam("tabKey");
            if("listmeta".equals(tabKey)) {
            	changeView(LIST_META, designerMetadata);
    			setTabColor(BTN_PC_LIST);
            }else if("mobmeta".equals(tabKey)) {
            	changeView(MOB_META, designerMetadata);
            	setTabColor(BTN_MOBILE);
            }else if("moblistmeta".equals(tabKey)) {
            	changeView(MOB_LIST_META, designerMetadata);
    			setTabColor(BTN_MOBILE_LIST);
            }
		}
		// Asks the client for the locally stored git session; the answer arrives in clientCallBack
		// under "gitmsg".
		getGitSessionId();
		IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		DecodeHandlerFactory.sendDesignerEncodingElements(FORM_DESIGNER,(IClientViewProxy)clientViewProxy);
		bizObjectExtDesignerPlugin.afterBindData(e);

		// Schedules the "gptInfo" client callback with the argument 1000. clientCallBack then
		// opens the chat page in its container.
		getView().addClientCallBack("gptInfo", 1000);

		Lang lang = RequestContext.getOrCreate().getLang();
		// 中文以外的语言不开放菜单设计导入导出xml功能
		if (Lang.zh_CN!=lang) {
			getView().setVisible(Boolean.valueOf(false), new String[] { "btnxml" });
		}
	}
	/**
	 * 获取git session
	 */
	private void getGitSessionId() {
		// Only git-managed environments request the stored "gitmsg" value.
		IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		boolean type = DevportalCommonUtil.isGitManageType();
		if(type){
			clientViewProxy.getClientLocalStorage(GITMSG);
		}
	}
	
	
	/**
	 * Builds a new form's metadata from "newParam". A true "isprint" flag creates a print model
	 * and hides list preview, publish and export; anything else creates a blank model. A null
	 * parameter yields null.
	 */
	private Map<String, Object> createBlackTemplate(Map<String, Object> newParam) {
		Map<String, Object> designerMetadata = null;
		if (newParam != null) {
			DesignerData designerData = new DesignerData();
			boolean isPrint = false;
			Object printObj = newParam.get("isprint");
			if (printObj != null) {
				isPrint = (Boolean) printObj;
			}
			if (isPrint) {
				designerMetadata = designerData.createPrintModel(newParam);
				getView().setVisible(Boolean.valueOf(false), new String[]{"listpreview"});
				getView().setVisible(Boolean.valueOf(false), new String[]{"publish"});
				getView().setVisible(Boolean.valueOf(false), new String[]{"export"});
			} else {
				designerMetadata = designerData.createBlankModel(newParam);
			}
		}
		return designerMetadata;
	}
	
	/**
	 * Stores the metadata's modification time in milliseconds, or 0 when it has none. With 0, any
	 * stored date from another user later than 5000 ms past the epoch counts as a conflict in
	 * checkMetaModifier.
	 */
	private void recordTimeAndAquireMutex(String formId, Map<String, Object> designerMetadata) {
		Date date = (Date) designerMetadata.get(MODIFY_DATE);
		long modifyDate = date == null ? 0L : date.getTime();
		getPageCache().put("modifyDate", String.valueOf(modifyDate));
	}
	
	/**
	 * Shows the view-switch and JS buttons that fit the model type. Buttons not named in a branch
	 * keep their current visibility.
	 */
	private void initDesignerView(String formId, String modelType, Map<String, Object> metaData) {

		// Bill and base forms in the new layout: a form built on another form's entity (EntityId
		// differs from Id) offers only the PC form and list views, otherwise all four views show.
		// In the old layout, a "hideFormListButton" of "yes" shows only the mobile views.
		if (modelType.equals("BillFormModel") || modelType.equals("BaseFormModel")) {
			
			if(!isOldView(metaData)) {
				FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
				if(!StringUtils.equals(formMetadata.getEntityId(), formMetadata.getId())) {
					getView().setVisible(Boolean.valueOf(true), new String[] { BTN_PC,BTN_PC_LIST });
					getView().setVisible(Boolean.valueOf(false), new String[] { BTN_MOBILE,BTN_MOBILE_LIST });
					showJSBtn(BTN_JS);
				}
				else {
					getView().setVisible(Boolean.valueOf(true), new String[] { BTN_PC,BTN_MOBILE,BTN_PC_LIST,BTN_MOBILE_LIST });
					showJSBtn(BTN_JS);
				}
			} else {
				String hideFormListButton =(String) getView().getFormShowParameter().getCustomParam("hideFormListButton");
                if("yes".equals(hideFormListButton)){
                	getView().setVisible(Boolean.valueOf(true), new String[] { BTN_MOBILE,BTN_MOBILE_LIST });
                	showJSBtn(BTN_JS_MOB);
                }else{
                	getView().setVisible(Boolean.valueOf(true), new String[] { BTN_PC,BTN_MOBILE,BTN_PC_LIST,BTN_MOBILE_LIST });
                	showJSBtn(BTN_JS);
                }
			}
		}
		else if(modelType.equals("BalanceModel")) {
			getView().setVisible(Boolean.valueOf(true), new String[] { BTN_PC,BTN_PC_LIST });
			showJSBtn(BTN_JS);
		}
		else if(modelType.equals("LogBillFormModel")) {
			getView().setVisible(Boolean.valueOf(true), new String[] { BTN_PC,BTN_PC_LIST });
			showJSBtn(BTN_JS);
		}
		else {
			// For the remaining models the mobile view buttons show only for MobileBillFormModel.
			// Mobile models get the mobile JS button and DynamicFormModel the PC one; all other
			// models leave the JS buttons as they are.
			getView().setVisible(Boolean.valueOf(modelType.equals("MobileBillFormModel")), new String[] { BTN_MOBILE,BTN_MOBILE_LIST });
			boolean isMobile = modelType.equals("MobileBillFormModel") || modelType.equals("MobileFormModel");
			boolean isDynamicForm = modelType.equals("DynamicFormModel");
			if (isMobile) {
				showJSBtn(BTN_JS_MOB);
			}
			else if (isDynamicForm) {
				showJSBtn(BTN_JS);
			}			
		}
		
	}
	
	/**
	 * A layout counts as old when the first formmeta item still holds MobMeta or MobListMeta
	 * content. Given metadata, the answer is computed and cached; without it the cached value is
	 * used, defaulting to false.
	 */
	protected boolean isOldView(Map<String, Object> metaData) {
		boolean isOldView = false;
		if(metaData == null) {
			isOldView = getPageCache().get(IS_OLD_VIEW) == null ? false : Boolean.parseBoolean(getPageCache().get(IS_OLD_VIEW));
		} else {
			@SuppressWarnings("unchecked")
			Map<String, Object> designerItems = ((List<Map<String, Object>>) ((Map<String, Object>) metaData.get("formmeta")).get(ITEMS)).get(0);
			isOldView =  designerItems.containsKey(MOB_META) || designerItems.containsKey(MOB_LIST_META);
			getPageCache().put(IS_OLD_VIEW, Boolean.toString(isOldView));
		}
		return isOldView;
	}

	/**
	 * Dispatches toolbar clicks by button key. Keys without a case do nothing.
	 */
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		switch (btn.getKey()) {
			case SAVE:{
				this.saveData();
				break;
			}
			case TEST_SAVE:{
				// The operation key is remembered so that the metadata log written after the save
				// records a test save.
				getPageCache().put(BIZ_OPERATE_KEY, "testsave");
				this.saveData((content, oldContent )-> {
					DesignerData designerData = new TempSaveDesignerData();
					return designerData.save(content, oldContent);
				});
				break;
			}
			case TEST_DEPLOY:{
				// Deploying needs the light-extension publish permission of the checked app.
				// Without it an error is shown and nothing is cached.
				boolean permission = DesignerDataUtil.isLightExtOperationPermission(getView().getFormShowParameter()
                        .getCheckRightAppId(), "1CAAHEJOTG0U");
				if (!permission) {
					getView().showErrorNotification(ResManager.loadKDString("无“轻扩展”的“发布”权限，请联系管理员。", "MyBizObjExtListOperatePlugin_16", "bos-devportal-plugin", new Object[0]));
					return;
				}
				getPageCache().put(BIZ_OPERATE_KEY, "testdeploy");
				FormDesigner designer = (FormDesigner) getView().getControl(FORM_DESIGNER);
				@SuppressWarnings("unchecked")
				Map<String, Object> content = designer.getContent();
				// The sub-designer's current result is merged into the content first. Only a
				// committed, non-empty content is cached as "deploydata"; the actual save happens
				// in closedCallBack after the deploy dialog returns.
				boolean isCommit = commitSubDesignerData(content);
				if (isCommit && !content.isEmpty()) {
					getPageCache().put("deploydata", SerializationUtils.toJsonString(content));
					DesignerDataUtil.createDeployShowParameter(this, (String)content.get("id"), CALLBACK_DOPUBLISH);
				}
				break;
			}
			case PREVIEW:{
				this.doPreview();
				break;
			}
			case EXPORT:{
				exportFile(true);
				break;
			}
			case PUBLISH:{
				this.doPublish();
				break;
			}
			case "back":{
				this.back();
				break;
			}
			case BTN_PC:{
				// The PC button and "back" both commit the sub-designer and return to the main
				// designer.
				this.back();
				break;
			}
			case BTN_MOBILE:{
				// Each view switch commits the current sub-view first. If that commit is refused,
				// the view and the tab highlight stay unchanged.
				if(commitSubDesignerData()){
					changeView(MOB_META);
					setTabColor(btn.getKey());
					showJSBtn(BTN_JS_MOB);
				}				
				break;
			}
			case BTN_PC_LIST:{
				if(commitSubDesignerData()){
					changeView(LIST_META);
					setTabColor(btn.getKey());
					// List views have no JS editor, so both JS buttons are hidden.
					showJSBtn("");
				}
				break;
			}
			case BTN_MOBILE_LIST:{
				if(commitSubDesignerData()){
					changeView(MOB_LIST_META);
					setTabColor(btn.getKey());
					showJSBtn("");
				}
				break;
			}
			case BTN_XML:{
				editMetadata();
				break;
			}
			case BTN_LOG:{
				showMetadataLog();
				break;
			}
			case BTN_JS:
			case BTN_JS_MOB:{
				showJSScriptEditor();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 打开元数据xml编辑页面
	 */
	@SuppressWarnings("unchecked")
	private void editMetadata() {
		// Opens the XML editor for the current content after the permission and lock check. Locale
		// items are restored from the page cache before DesignerData converts the content. The
		// editor opens as a new tab inside "tabdesigners" with the callback "xmledit", and most
		// toolbar buttons stay hidden until that callback shows them again.
		JSONObject arg = devPermission();
		boolean verifyPermissionAndLock = verifyPermissionAndLock(arg);
		if(!verifyPermissionAndLock) {
			return;
		}
		FormDesigner designer = (FormDesigner) getView().getControl(FORM_DESIGNER);
		Map<String, Object> content = designer.getContent();
		DesignerMetas metas = new DesignerMetas();
		if (content != null) {
			String localItem = getPageCache().get(LOCALE_ITEMS);
			if (localItem != null) {
				content.put(LOCALE_ITEMS, SerializationUtils.fromJsonString(localItem, Map.class));
			}
			DesignerData designerData = new DesignerData();
			metas.setItems(designerData.getDesignerMeatadata(content));
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ide_metadataxml");
		parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		parameter.getOpenStyle().setTargetKey(TAB_DESIGNERS);
		parameter.setCustomParam("metas", metas.toJsonString());
		CloseCallBack closeCallBack = new CloseCallBack(this, "xmledit");
		parameter.setCloseCallBack(closeCallBack);
		parameter.setCustomParam(SHOW_FORM_LANG_PARAM, getPreviewLang());
		getView().showForm(parameter);
		getView().setVisible(Boolean.valueOf(false), new String[] { BTN_PC, BTN_MOBILE, BTN_PC_LIST, BTN_MOBILE_LIST,
				SAVE, PREVIEW, EXPORT, BTN_XML, PUBLISH, BTN_LOG });
	}

	private void showMetadataLog() {
		// Opens the metadata log dialog for the cached id. Both developer checks are computed from
		// the current content before the permission and lock check. The dialog receives the
		// environment flags, the developer results and the cached operation key, and its close
		// callback handles restores.
		FormDesigner designer = (FormDesigner) getView().getControl(FORM_DESIGNER);
		Map<String, Object> content = designer.getContent();
		boolean currentIsv = checkCurrentIsv();
		boolean isvIsSame = checkIsvIsSame(content);
		JSONObject arg = devPermission();
		boolean verifyPermissionAndLock = verifyPermissionAndLock(arg);
		if(!verifyPermissionAndLock) {
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_metalog_new");
		String id = (String) getPageCache().get("id");
		parameter.setCustomParam("id", id);
		parameter.setCustomParam("gray", AppGroupUtils.isGrayGroup());
		parameter.setCustomParam("prod", EnvTypeHelper.isProductEnv() && !isPrintModel());
		parameter.setCustomParam("deploy", EnvTypeHelper.isDeploying());
		parameter.setCustomParam("currentIsvIsBank", currentIsv);
		parameter.setCustomParam("isvIsSame", isvIsSame);
		parameter.setCustomParam("bizext", getView().getFormShowParameter().getCustomParam("bizext"));
		parameter.setCustomParam("designerMetaLog", "true");
		parameter.setCustomParam("isPrintModel", String.valueOf(isPrintModel()));
		parameter.setCustomParam(BIZ_OPERATE_KEY, getPageCache().get(BIZ_OPERATE_KEY));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(this, METADATA_MERGE_CALL_BACK));
		getView().showForm(parameter);
	}

	/**
	 * True when no developer is registered, that is when the current developer id is blank. The
	 * log dialog receives it as "currentIsvIsBank".
	 */
	private boolean checkCurrentIsv() {
		String currentIsv = ISVService.getISVInfo().getId();
		return StringUtils.isBlank(currentIsv);
	}

	@SuppressWarnings("unchecked")
	private boolean checkIsvIsSame(Map<String, Object> content) {
		String currentIsv = ISVService.getISVInfo().getId();
		Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
		String modelType = (String) formMeta.get("ModelType");
		// Print models need the print converter; every other model type is converted as a form.
		MetadataConverter converter = "PrintModel".equals(modelType) ? new PrintMetadataConverter()
				: new FormMetadataConverter();
		AbstractMetadata meta = converter.convertTo(content);
		String metadataIsv = meta.getIsv();
		// 当前开发商为默认开发商且元数据开发商为空时，视为相同
		if (ISV_KINGDEE.equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)) {
			metadataIsv = currentIsv;
		}
		// 设计器中数据不属于开发态，不需要校验
		Boolean isDeveloper = (Boolean) content.get("isDeveloper");
		if (null != isDeveloper && !isDeveloper) {
			return true;
		}else {
			if (StringUtils.equals(currentIsv, metadataIsv)) {
				return true;
			} 
		}
		return false;
	}

	/**
	 * Opens a sub-view from the current main designer content.
	 */
	private void changeView(String subDesignerName){
		changeView(subDesignerName, null);
	}

	/**
	 * Marks the sub-designer as active and builds the property event that openSubDesigner expects
	 * from the root form item. The value is the root item's entry for the view name, and the
	 * language comes from the content. MobMeta receives a two-element context of [form items,
	 * entity items]; the list views receive the entity items only.
	 */
	private void changeView(String subDesignerName,Map<String, Object> designerMetadata){
		this.getView().getPageCache().put(DESIGNER_KEY, SUB_FORM_DESIGNER);
		FormDesigner designer = (FormDesigner) getView().getControl("formdesigner");
		@SuppressWarnings("unchecked")
		Map<String, Object> content = designerMetadata == null?designer.getContent():designerMetadata;
		@SuppressWarnings("unchecked")
		Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
		@SuppressWarnings("unchecked")
		Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
		@SuppressWarnings("unchecked")
		List<Map<String,Object>> items = (List<Map<String, Object>>) formMeta.get(ITEMS);
		Map<String, Object> formAp = items.get(0);
		String itemId = (String) formAp.get("Id");
		Map<String,Object> param = new HashMap<>(2);
		param.put(VALUE, formAp.get(subDesignerName));
		param.put(LANGUAGE, content.get(LANGUAGE));
		if(MOB_META.equals(subDesignerName)) {
			List<Object> context = new ArrayList<>(2);
			items = (List<Map<String,Object>>)formMeta.get(ITEMS);
			context.add(items);
			context.add(entityMeta.get(ITEMS));
			param.put(CONTEXT, context);
		}else {
			param.put(CONTEXT, entityMeta.get(ITEMS));
		}
		PropertyEvent e = new PropertyEvent(designer, itemId, "formmeta", subDesignerName, param);
		this.openSubDesigner(e);
	}

	/**
	 * Restores the sub-designer's side panels when a tab is selected: entity tree and outline for
	 * the list views, plus the toolbox for the mobile view.
	 */
	public void tabSelected(TabSelectEvent e) {
		String designerName = (String) getPageCache().get(DESIGNER);
		if (LIST_META.equals(designerName) || MOB_LIST_META.equals(designerName)) {
			FormDesigner designer = (FormDesigner) getView().getControl(SUB_FORM_DESIGNER);
			designer.resetSideBar(new String[]{ENTITY_TREE, OUTLINE});
		}
		else if (MOB_META.equals(designerName)) {
			FormDesigner designer = (FormDesigner) getView().getControl(SUB_FORM_DESIGNER);
			designer.resetSideBar(new String[]{ENTITY_TREE, OUTLINE,"toolbox"});
		}
	}

	/**
	 * Returns to the main designer only after the sub-view commits, then shows the JS button that
	 * matches the cached model type.
	 */
	private void back(){
		if(commitSubDesignerData()){
			switchToMainDesigner();
			String modelType = (String)getPageCache().get("modelType");
			if("MobileBillFormModel".equals(modelType) || "MobileFormModel".equals(modelType)) {
				showJSBtn(BTN_JS_MOB);
			}
			else {
				showJSBtn(BTN_JS);
			}			
		}
	}

	/**
	 * Snapshots the merged content before switching tabs, then clears the active view name and
	 * designer key so that later handlers target the main designer.
	 */
	public void switchToMainDesigner() {
		Tab tab = (Tab) getControl("tabdesigners");
		setRealtimeMetadataPageCache();
		tab.activeTab("tabpagedesigner");
		getPageCache().put(DESIGNER, "");
		getPageCache().put(DESIGNER_KEY, "");
		setTabColor(BTN_PC);
	}
	
	@SuppressWarnings("unchecked")
	private void setRealtimeMetadataPageCache() {
		FormDesigner subDesigner = (FormDesigner) getView().getControl(SUB_FORM_DESIGNER);
		FormDesigner formDesigner = (FormDesigner) getView().getControl(FORM_DESIGNER);
		Map<String, Object> content = formDesigner.getContent();
		if(subDesigner.getContent()!=null) {
			String designerKey = (String)subDesigner.getContent().get(DESIGNER);
			Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
			List<Map<String,Object>> items = (List<Map<String, Object>>) formMeta.get(ITEMS);
			Map<String, Object> formAp = items.get(0);
			formAp.put(designerKey,subDesigner.getContent().get(FORM_META));
		}
		getPageCache().put(REALTIME_METADATA, SerializationUtils.toJsonString(content));
	}
	
	/**
	 * Maps a view name to its sub-designer plugin; any other name gives null.
	 */
	private ISubDesginer getISubDesigner(String metaType){
		ISubDesginer plugin = null;

		if (LIST_META.equals(metaType) || MOB_LIST_META.equals(metaType)) {
			plugin = new BillListCDWDesignerPlugin();
		}
		else if (MOB_META.equals(metaType)) {
			plugin = new MobBillDesignerPlugin();
		}
		return plugin;
	}

	@SuppressWarnings("unchecked")
	protected boolean commitSubDesignerData(){
		FormDesigner subdesigner = (FormDesigner) getView().getControl(SUB_FORM_DESIGNER);
		Map<String, Object> tmap = subdesigner.getContent();
		if (tmap == null) {return true;}
		String designerName = (String) tmap.get(DESIGNER);
		if (StringUtils.isBlank(designerName)) {return true;}
		ISubDesginer plugin = getISubDesigner(designerName);
		if (plugin == null) {return true;}
		if (plugin instanceof IFormPlugin) {
			((IFormPlugin)plugin).setView(getView());
		}
		// designerparams holds the item id and meta type stored by openSubDesigner. The view name
		// is added so the plugin knows which property it produces.
		Map<String, Object> params = (Map<String, Object>) tmap.get(DESIGNER_PARAMS);
		params.put(PROPERTY_NAME, designerName);
		Object v = plugin.getReturnData(subdesigner, params);
		if (v instanceof Boolean&& !(Boolean)v) {
			return false;
		}
		if (v instanceof String) {
			if (StringUtils.isNotBlank(v)) {
				getView().showTipNotification((String) v);
			}
			return false;
		}
		FormDesigner designer = (FormDesigner) getView().getControl(getDesignerKey());
		Map<String, Object> propValue = (Map<String, Object>)v;
		designer.setProperty(propValue);
		return true;
	}
	//key1_key2
	private void setTabColor(String btn){
		String btnStr = "btnpc_btnmobile_btnpclist_btnmobilelist_btnxml";
		if(!btnStr.contains(btn)){
			return;
		}
		String[] keys = btnStr.split("_");
		@SuppressWarnings("serial")
		Map<String,Object> activeItem = new HashMap<String, Object>(){{
			put("bc", "#56aaff");
		}};
		@SuppressWarnings("serial")
		Map<String,Object> unActiveItem = new HashMap<String, Object>(){{
			put("bc", null);
		}};
		for(String key:keys){
			if(key.equals(btn)){
				getView().updateControlMetadata(key, activeItem);
			}else{
				getView().updateControlMetadata(key, unActiveItem);
			}
		}
		
	}
	//key1_key2
	private void showJSBtn(String btnKey) {
		if (isBizObjExt()) {
			getView().setVisible(Boolean.FALSE, new String[] {BTN_JS,BTN_JS_MOB });
		}
		else {			
			String jsBtnStr = "btnjs_btnjsmob";
			String[] keys = jsBtnStr.split("_");
			for(String key : keys) {
				if(key.equals(btnKey)){
					getView().setVisible(Boolean.valueOf(true), new String[] { key });
				}else{
					getView().setVisible(Boolean.valueOf(false), new String[] { key });
				}
			}
		}
	}
	
	/**
	 * Opens the client JS script editor on the active designer control, which is the main designer
	 * unless a sub-view has set designer_key.
	 */
	private void showJSScriptEditor() {
		
		IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		
		String designerKey = (String)this.getView().getPageCache().get(DESIGNER_KEY);
		if (StringUtils.isBlank(designerKey)) {
			designerKey = FORM_DESIGNER;
		}
		
		clientViewProxy.invokeControlMethod(designerKey, "showJSScriptEditor", new Object[] { new ArrayList<>() });			
		
	}
	
	/**
	 * Handles the results of dialogs opened from this page, keyed by action id.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		if ("setaddresscallback".equals(actionId)) {
			// The library address returned by the address dialog is kept in the session rather
			// than in the page cache.
			if (returnData != null) {
				String libAddress = (String) returnData;
				SessionManager.getCurrent().put("libaddress", libAddress);
			}
		}
		else if ("xmledit".equals(actionId)) {
			// A null return means the editor closed without changes; button visibility is restored
			// either way.
			if(returnData!=null){
				updateXmlToDesigner((DesignerMetas)returnData);
			}
			String modelType = (String) getPageCache().get(MODE_TYPE);
			String formId = (String) getPageCache().get(OPEN_FORM_ID);
			// Passing null metadata makes initDesignerView use the cached old-layout flag. Export
			// is not restored and stays hidden.
			initDesignerView(formId, modelType, null);
			getView().setVisible(modelType.startsWith("ParameterFormModel"), new String[]{"publish"});
			getView().setVisible(Boolean.valueOf(true), new String[]{BTN_XML, PREVIEW, SAVE, BTN_LOG });
		}else if (METADATA_MERGE_CALL_BACK.equals(actionId) && returnData != null) {
			Map<String,Object> res = (Map<String, Object>) returnData;
			String action = (String)res.get("action");
			if(StringUtils.equals("restore", action)) {
				String status = (String) res.get("status");
				if(StringUtils.equals("success", status)) {
					IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
					proxy.addAction("f5Refresh", null);
				} else {
					String message = (String)res.get("message");
					getView().showErrorNotification(String.format(ResManager.loadKDString("还原失败：%s。", "FormDesignerPlugin_42", BOS_DESIGNER_PLUGIN, new Object[0]), message));
				}
			}
		}
		else if ("propertyEdit".equalsIgnoreCase(actionId) && returnData != null) {
			// Applies edited properties from the property editor. For each returned RefField
			// property, a pending "delref" request for the same item first removes the old
			// reference and is then cleared. The new reference is cached before the whole list is
			// applied.
			FormDesigner designer = (FormDesigner) getView().getControl(getDesignerKey());
			if (returnData instanceof List) {
				List<Map<String, Object>> returnList = (List<Map<String, Object>>) returnData;
				for (Object ele : returnList) {
					if (ele instanceof Map
							&& "RefField".equals(((Map) ele).get(PROPERTY_NAME))) {
						String delRefStr = (String) getPageCache().get("delref");
						if (StringUtils.isNotBlank(delRefStr)) {
							String itemId = (String) ((Map) ele).get("itemId");
							Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils
									.fromJsonString(delRefStr, Map.class);
							// "delref" is consumed as soon as any RefField arrives, even when its
							// ItemId belongs to another item.
							if (itemId.equals(paramMap.get("ItemId"))) {
								PropertyEvent propertyEvent = new PropertyEvent(this, itemId,
										(String) paramMap.get("MetaType"), null, paramMap);
								deleteRefField(propertyEvent);
							}
							getPageCache().remove("delref");
						}
						cacheRefField(returnList);
					}
				}
				designer.setProperty(returnList);
			} else {
				designer.setProperty((Map<String, Object>) returnData);
			}
			PropertyEditHelper.clearPropEventParamCache(getView());
		} else if (CALLBACK_DOPUBLISH.equalsIgnoreCase(actionId) && returnData instanceof Map) {
			// The deploy dialog signals success with the "success" key. The cached deploy content
			// then replaces the designer content and is saved through the deploy save function;
			// without that key, the cache is left as it is.
			Map<String, Object> map = (Map<String, Object>) returnData;
			if (map.containsKey("success")) {
				FormDesigner designer = (FormDesigner) this.getView().getControl(FORM_DESIGNER);
				Map<String, Object> deplydata = (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get("deploydata"), Map.class);
				designer.setContent(deplydata);
				getPageCache().remove("deploydata");
				this.saveData((content, oldContent)-> {
					DesignerData designerData = new ExtDeployDesignerData();
					return designerData.save(content, oldContent);
				});
			}
		}
	}

	/**
	 * Receives client replies: the git session id under "gitmsg" ("" when the reply is blank), and
	 * the delayed "gptInfo" trigger.
	 */
	public void clientCallBack(ClientCallBackEvent e) {
		Map<String, Object> param = (Map) e.getParam();
		if (GITMSG.equals(e.getName())) {
			if (StringUtils.isNotBlank(param)) {
				// The reply carries the session id under the key "actonResult", spelt as written
				// here.
				String gitSessionId = (String) param.get("actonResult");
				getPageCache().put("gitSessionId", gitSessionId);
			} else {
				getPageCache().put("gitSessionId", "");
			}
		}
		if(Objects.equals("gptInfo",e.getName())){
			showGPTPage();
		}
	}

	/**
	 * Embeds the chat form into the "gpt_gai_panel" container. Any failure is only logged, so the
	 * designer stays usable.
	 */
	private void showGPTPage() {
		try {
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("bos_chat_ai_customcontrol");
			fsp.getOpenStyle().setTargetKey("gpt_gai_panel");
			// 标识调用GPT功能的位置
			fsp.setCustomParam("slideEnv","BOS_DESIGNER");
			fsp.getOpenStyle().setShowType(ShowType.InContainer);
			getView().showForm(fsp);
		}catch (Exception e){
			log.warn(" showGPTPage error"+e.getMessage(),e);
		}
	}

	/**
	 * Handles message-box results. The create prompt always ends in an error message. The open
	 * prompt, on Yes, opens the designer for the cached "extNum". For any other callback, a No
	 * disables the designer header.
	 */
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		if ("createextendappandpage".equals(messageBoxClosedEvent.getCallBackId())) {
			String errorMsg = ResManager.loadKDString("资源不属于当前开发商，请进入开发平台应用，将资源扩展后再进行编辑。", "FormDesignerPlugin_27", BOS_DESIGNER_PLUGIN, new Object[0]);
			getView().showErrorNotification(errorMsg);
		} else if ("openeextendappandpage".equals(messageBoxClosedEvent.getCallBackId())) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				FormController srv = (FormController) getView().getService(IFormController.class);
				String extFormId = (String)getPageCache().get("extNum");
				srv.showDesigner(extFormId);
			}
		} else {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.No)
				getView().setEnable(Boolean.valueOf(false), new String[] { "designerheader" });
		}
	}

	@SuppressWarnings("unchecked")
	private void updateXmlToDesigner(DesignerMetas designerMetas){
		DesignFormMeta designFormMeta = designerMetas.getDesignFormMeta();
		MetadataReader reader = new MetadataReader(false);

		reader.setModelType(designFormMeta.getModelType());
		AbstractMetadata metadata = null;
		if(!StringUtils.isBlank(designFormMeta.getParentId())){
			boolean runtime = true;
			if(designFormMeta.getParentId().equals(designFormMeta.getMasterId())){
				runtime = false;
			}
			metadata = reader.readMeta(designFormMeta.getParentId(), OrmUtils.getDataEntityType(DesignFormMeta.class), runtime, true);
			if (metadata instanceof FormMetadata) {
				setInherit(((FormMetadata)metadata).getItems());
			}
		}
		// The same serializer is reused for the locale passes and for bindEntityMetadata, which
		// resets the locale and the flags it needs.
		DcxmlSerializer xmlSerializer = reader.getDcxmlSerializer(null);
		xmlSerializer.getBinder().setLCId("zh_CN");
		xmlSerializer.setOnlyLocaleVale(false);
		xmlSerializer.setResetLoacaleValueBy2052(true);
		metadata = (AbstractMetadata) xmlSerializer.deserializeFromString(designFormMeta.getDataXml(), metadata);
		List<DesignFormMetaL> designFormMetaLs = designerMetas.getDesignFormMetaL();
		for (DesignFormMetaL designFormMetaL : designFormMetaLs) {
			xmlSerializer.getBinder().setLCId(designFormMetaL.getLocaleId());
			metadata = (AbstractMetadata) xmlSerializer.deserializeFromString(designFormMetaL.getDataXml(),
					metadata);
		}
		metadata.convertFromDesignMeta(designFormMeta);
		if (metadata instanceof FormMetadata) {
			bindEntityMetadata(designerMetas, reader, (FormMetadata) metadata, xmlSerializer);
		}

		// When buildDesignMeta gives null, the locale cache keeps its old value and the designer
		// is opened with null.
		Map<String, Object> tMap = metadata.buildDesignMeta("zh_CN");
		if(tMap!=null) {
	        getPageCache().put(LOCALE_ITEMS, SerializationUtils.toJsonString(tMap.remove(LOCALE_ITEMS)));
		}
		FormDesigner designer = (FormDesigner)( 	getView().getControl(FORM_DESIGNER));
		designer.open(metadata.getModelType(), tMap);
		if(tMap!=null) {
			designer.sendFieldProsLock(DesignerUtils.getSpecialPropsExtensible((String)tMap.get("id")));
		}
		// Switching to the main designer also stores the new content as REALTIME_METADATA.
		switchToMainDesigner();
	}


	/**
	 * Rebuilds the entity metadata from the edited XML and binds it to the form; without an entity
	 * part the form stays unbound. The entity's parent, when present, is read first and its items
	 * are marked inherited. The base XML is read in zh_CN with full values, then each locale XML
	 * is applied with onlyLocaleVale true, so only localized values change.
	 */
	public void bindEntityMetadata(DesignerMetas designerMetas, MetadataReader reader, FormMetadata formMetadata,
											DcxmlSerializer xmlSerializer) {
		// The form index is built before binding; the entity index is built after its XML is
		// applied.
		formMetadata.createIndex(true);
		EntityMetadata entityMetadata = null;
		DesignEntityMeta designEntityMeta = designerMetas.getDesignEntityMeta();
		if (designEntityMeta == null) {
			return;
		} 
		else {
			if (StringUtils.isNotBlank(designEntityMeta.getParentId())) {
				boolean runtime = true;
				if (designEntityMeta.getParentId().equals(designEntityMeta.getMasterId())) {
					runtime = false;
				}
				entityMetadata = (EntityMetadata) reader.readMeta(designEntityMeta.getParentId(),
						OrmUtils.getDataEntityType(DesignEntityMeta.class), runtime, true);
				setInherit(entityMetadata.getItems());
			}
			// Resets the locale left over from the form's locale passes before the entity's base
			// XML is read.
			xmlSerializer.getBinder().setLCId("zh_CN");
			xmlSerializer.setOnlyLocaleVale(false);
			entityMetadata = (EntityMetadata) xmlSerializer.deserializeFromString(designEntityMeta.getDataXml(),
					entityMetadata);
			List<DesignEntityMetaL> designEntityMetaLs = designerMetas.getDesignEntityMetaL();
			xmlSerializer.setOnlyLocaleVale(true);
			for (DesignEntityMetaL designEntityMetaL : designEntityMetaLs) {
				xmlSerializer.getBinder().setLCId(designEntityMetaL.getLocaleId());
				entityMetadata = (EntityMetadata) xmlSerializer.deserializeFromString(designEntityMetaL.getDataXml(),
						entityMetadata);
			}
			entityMetadata.convertFromDesignMeta(designEntityMeta);
			entityMetadata.createIndex(true);
			formMetadata.bindEntityMetadata(entityMetadata);
		}
	}
	
	/**
	 * Marks every element as inherited, along with every plugin of a FormAp element. The items
	 * must be AbstractElement instances or the cast fails.
	 */
	private void setInherit(List<?> items) {
		for(Object item:items) {
			((AbstractElement)item).setInherit(true);
			if(item instanceof FormAp) {
				List<Plugin> plugins = ((FormAp)item).getPlugins();
				for(Plugin p:plugins) {
					p.setInherit(true);
				}
			}
		}
	}

	/**
	 * Returns the subsystem's library address. A null result from MetadataUtil gives null, and so
	 * does an entry with an empty address, after an error is shown; exportFile stops in both
	 * cases.
	 */
	private LibAddress checkAddress(String subFNumber) {
		LibAddress libAddress = MetadataUtil.getLibAddress(subFNumber);
		if (libAddress != null && StringUtils.isEmpty(libAddress.getLibAddress())) {
			boolean IDE_SVN_CHOSELIB_IS_DEPRECATED = true;
			
			if (IDE_SVN_CHOSELIB_IS_DEPRECATED) {
				getView().showErrorNotification(String.format(ResManager.loadKDString("“checkAddress”%s失败，“getLibAddress”为空。", "FormDesignerPlugin_4", "bos-designer-plugin", new Object[0]), new Object[] {
					    subFNumber }));
				return null;
			}
			
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("ide_svn_choselib");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("subFnumber", subFNumber);
			parameter.setCloseCallBack(new CloseCallBack(this, "setaddresscallback"));
			parameter.setCustomParam(SHOW_FORM_LANG_PARAM, getPreviewLang());
			getView().showForm(parameter);
			return null;
		}
		return libAddress;
	}

	
	/**
	 * Takes the subsystem number from the "subFnumber" parameter, or "Bos" when it is empty.
	 */
	private String getSubSystemNumber() {
		String subFNumber = (String) getView().getFormShowParameter().getCustomParam("subFnumber");
		if (StringUtils.isEmpty(subFNumber)) {
			subFNumber = "Bos";
		}
		return subFNumber;
	}
	
	/**
	 * Exports the saved form's metadata to the subsystem's library address; an unsaved form only
	 * gets a tip. The exported file list is cached as "fileList", and the success or
	 * partial-failure notification appears only when isShowMessage is true. Any exception becomes
	 * an error notification.
	 */
	private void exportFile(boolean isShowMessage) {
		String id = (String) getPageCache().get("id");
		if (id == null) {
			getView().showTipNotification(ResManager.loadKDString("请先保存。", "FormDesignerPlugin_5", BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}
		String subFNumber = getSubSystemNumber();
		LibAddress libAddress = checkAddress(subFNumber);
		if (libAddress == null) {
			getView().showTipNotification(ResManager.loadKDString("子系统不存在，请检查。", "FormDesignerPlugin_6", BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}
		try {
			MetadataUtil metadataUtil = new MetadataUtil();
			OperationInfo operationInfo = metadataUtil.expMetadata(id, libAddress);
			getPageCache().put("fileList", SerializationUtils.toJsonString(operationInfo.getFilePath()));
			if(isShowMessage) {
				if (operationInfo.getErrorMessage().isEmpty()) {
					getView().showSuccessNotification(String.format(ResManager.loadKDString("导出成功，导出文件列表：\r\n%s。", "FormDesignerPlugin_7", BOS_DESIGNER_PLUGIN, new Object[0]), new Object[] {
							operationInfo.getFilePathString() }), Integer.valueOf(3000));
				} else {
					getView().showErrorNotification(String.format(ResManager.loadKDString("导出失败，导出成功的文件有：%1$s，\r\n失败原因如下：%2$s。", "FormDesignerPlugin_8", BOS_DESIGNER_PLUGIN, new Object[0]), new Object[] {
							operationInfo.getFilePathString(), operationInfo.getErrorMessageString() }));
				}
			}
		} catch (Exception e) {
			getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，%s。", "FormDesignerPlugin_9", BOS_DESIGNER_PLUGIN, new Object[0]), new Object[] {e.getMessage() }));
		}
	}
	
	/**
	 * Previews the master form's PC list in a modal list. Widget and dynamic forms have no list
	 * and only get a tip, as does a null model type. "newpage" is forwarded when this page
	 * received it.
	 */
	private void pcListPreview() {
		String id = (String)getPageCache().get("id");
		String masterId = DesignerData.getMasterId(id);
		String key = DesignerData.getNumberById(masterId);
		String modelType = (String)getPageCache().get(MODE_TYPE);
		if( modelType!=null&&!modelType.equalsIgnoreCase("WidgetFormModel")
				&&!modelType.equalsIgnoreCase("DynamicFormModel")){
			ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId(key);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam(SHOW_FORM_LANG_PARAM, getPreviewLang());

			Object newpagevalue=getView().getFormShowParameter().getCustomParam("newpage");
			if(newpagevalue!=null) {
				parameter.setCustomParam("newpage", newpagevalue);
			}
			getView().showForm(parameter);
		}else{
			getView().showTipNotification(ResManager.loadKDString("动态表单不存在列表，无法预览。", "FormDesignerPlugin_10", "bos-designer-plugin", new Object[0]));
		}
	}
	
	/**
	 * Previews the master form's mobile list through preview with "MobileListModel".
	 */
	private void mobListPreview() {
		String id = (String)getPageCache().get("id");
		String masterId = DesignerData.getMasterId(id);
		String key = DesignerData.getNumberById(masterId);
		preview(key, "MobileListModel");
	}
	
	/**
	 * Card forms are previewed on the client through a "showForm" action. The action carries the
	 * root item's language, size, background colour and style, plus the mobile domain URL. Width,
	 * height and style are sent only when set.
	 */
	private void cardModelPreview(String formId, FormMetadata meta) {
		Map<String, Object> config = new HashMap<>(16);
		config.put("type", "cardform");
		config.put("formId", formId);
		config.put("appId", BizAppServiceHelp.getAppIdByFormNum(formId));
		config.put("pageId", getView().getPageId());
		config.put("language", meta.getRootAp().getLanguage());
		if(meta.getRootAp().getWidth()!=null) {
			config.put("width", meta.getRootAp().getWidth().toString());
		}
		if(meta.getRootAp().getHeight()!=null) {
			config.put("height", meta.getRootAp().getHeight().toString());
		}
		config.put("backgroundColor", meta.getRootAp().getBackColor());
		Style style = meta.getRootAp().getStyle();
		if(style!=null) {
			config.put("style", style.getStyle());
		}
		String mobDomainUrl = UrlService.getMobileDomainContextUrl();
		config.put("ajaxUrl", mobDomainUrl);
		IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		clientViewProxy.addAction("showForm", config);
	}
	
	/**
	 * The design service renders the print template for its bound entity and returns a download
	 * URL. A blank URL gives a confirm box, and a missing template does nothing.
	 */
	private void printModelPreview(String id) {
		PrintMetadata printMeta = (PrintMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
		if (printMeta != null) {
			String formId = DesignerData.getEntityNumberById(printMeta.getEntityId());
			String downloadUrl = getOrCreateDesignService().preview(getView().getPageId(), formId, printMeta.getKey());
			if (StringUtils.isNotBlank(downloadUrl)) {
				getView().openUrl(downloadUrl);
			} else {
				getView().showConfirm(ResManager.loadKDString("打印时发生错误，可能是模板绑定字段已在单据中删除", "FormDesignerPlugin_11", BOS_DESIGNER_PLUGIN, new Object[0]), MessageBoxOptions.OK);
			}
		}
	}


	/**
	 * Chooses the preview from the cached model type and the active view, always targeting the
	 * master form's number. Mobile models preview the mobile form, or its list when MobListMeta is
	 * active. Card models use the client preview. Other models follow the active view, and MobMeta
	 * previews the number plus "_mob", so "demo_bill" becomes "demo_bill_mob".
	 */
	private void doPreview() {
		String id = (String)getPageCache().get("id");
		String masterId = DesignerData.getMasterId(id);
		// A null view name becomes "" so the switch below takes the default branch.
		String designerName = (String)getPageCache().get(DESIGNER) == null ? "" : (String) getPageCache().get(DESIGNER);
		String modelType =  (String)getPageCache().get(MODE_TYPE);
		if (modelType.startsWith("Mobile") || "MobUserGuideFormModel".equals(modelType) ) {
			if ("MobileBillFormModel".equals(modelType) && MOB_LIST_META.equals(designerName)) {
				mobListPreview();
			}
			else {
				preview(DesignerData.getNumberById(masterId),"MobileBillFormModel");
			}
		} 
		else if("CardModel".equals(modelType)) {
			String formId = DesignerData.getNumberById(masterId);
			if (StringUtils.isBlank(formId)) {
				return;
			}
			FormMetadata meta = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
			cardModelPreview(formId,meta);
		}
		else {
			switch (designerName) {
				case LIST_META:
					pcListPreview();
					break;
				case MOB_LIST_META:
					mobListPreview();
					break;
				case MOB_META:
					String key = DesignerData.getNumberById(masterId) + "_mob";
					preview(key,"MobileBillFormModel");
					break;
				default:
					String number = DesignerData.getNumberById(masterId);
					if (StringUtils.isBlank(number)) {
						return;
					}
					previewForm(modelType, id, number);
					break;
			}
		}
	}

	/**
	 * Print models use the print preview and query lists open as modal lists. Every other form
	 * opens modally with its app number set from getAppNumber.
	 */
	private void previewForm(String modelType, String id, String number) {
		if (modelType.equals("PrintModel")) {
			printModelPreview(id);
		} else if("QueryListModel".equals(modelType)) {
			ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId(number);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam(SHOW_FORM_LANG_PARAM, getPreviewLang());
			getView().showForm(parameter);
		}
		else {
			Map<String, Object> para = new HashMap< >();
			para.put("formId", number);
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam(SHOW_FORM_LANG_PARAM, getPreviewLang());
			showParameter.setAppId(getAppNumber(id));
			getView().showForm(showParameter);
		}
	}

	/**
	 * Resolves the app number for a preview. With a cached app id, its master app's number is
	 * preferred, with a lookup by id as the fallback. Without a cached id, the app is found from
	 * the form, its id is cached, and its master app's number wins when present.
	 */
	private String getAppNumber(String id) {
	
		String appNumber = "";
		String bizAppId =(String) getPageCache().get(BIZ_APPID);
		
		if(StringUtils.isNotBlank(bizAppId)) {
			AppInfo appInfo = MetadataDao.getMasterAppInfo(bizAppId );
			if(appInfo!=null&&StringUtils.isNotBlank(appInfo.getNumber())) {
				appNumber = appInfo.getNumber();
			}
			else {
				appNumber = BizAppServiceHelp.getAppNumByAppId((String) getPageCache().get(BIZ_APPID));					
			}
		}
		else {
						
			DynamicObject dynamicObject = BizAppServiceHelp.getBizAppByFormID(id);	
			
			appNumber = dynamicObject.getString("number");
			
			String appId = dynamicObject.getString("id");			
			getPageCache().put(BIZ_APPID,appId);
			if(StringUtils.isNotBlank(appId)) {
				AppInfo appInfo = MetadataDao.getMasterAppInfo(appId);
				if(appInfo!=null&&StringUtils.isNotBlank(appInfo.getNumber())) {
					appNumber = appInfo.getNumber();
				}
			}
		}
		return appNumber;
	}

	@SuppressWarnings("deprecation")
	private boolean checkMetaModifier(Map<String,Object> lastestMetadata, String modifyTimeStamp,StringBuilder errMsgBuilder) {
		if (modifyTimeStamp == null ||lastestMetadata==null) {
			return true;
		}
		Date lastestModifyDate = (Date) lastestMetadata.get(MODIFY_DATE);
		String modifyId = (String) lastestMetadata.get("modifierId");
		boolean timeDiffGreatThanFiveSeconds = (lastestModifyDate!=null)
				&& (lastestModifyDate.getTime() >= (Long.parseLong(modifyTimeStamp) + (5L * 1000L)));
		
		if (!StringUtils.equals(RequestContext.get().getUserId(), modifyId)  
				&& timeDiffGreatThanFiveSeconds)	 {
			if (StringUtils.isNotBlank(modifyId)) {
				
				Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(modifyId));
				if (userInfo != null) {
					errMsgBuilder
						.append(ResManager.loadKDString("保存失败，", "FormDesignerPlugin_46", BOS_DESIGNER_PLUGIN, new Object[0]))
						.append(userInfo.get("name"))
						.append(ResManager.loadKDString("在", "FormDesignerPlugin_13", BOS_DESIGNER_PLUGIN, new Object[0])).append(DateFormat.getDateTimeInstance().format(lastestModifyDate))
						.append(ResManager.loadKDString("保存了当前元数据，可能存在版本冲突，请刷新页面后修改。", "FormDesignerPlugin_47", BOS_DESIGNER_PLUGIN, new Object[0]));
				}
			} else {
				errMsgBuilder.append(ResManager.loadKDString("该表单元数据已经被其他用户保存，可能存在版本冲突，请刷新页面后修改。", "FormDesignerPlugin_15", BOS_DESIGNER_PLUGIN, new Object[0]));
			}
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * Unsaved forms, and ids without stored metadata, pass. After the modifier check, a cached
	 * merge version must equal the stored one: cached "3" against stored "4" blocks the save. A
	 * blank cached version skips this comparison.
	 */
	private boolean checkMetadataVersion() {
		String id = (String)getPageCache().get("id");
		if (StringUtils.isBlank(id)) {
			return true;
		}
		String modifyDate = (String)getPageCache().get(MODIFY_DATE);
		Map<String, Object> lastestMetadata = MetadataDao.loadDesignerMetadata(id);
		if (lastestMetadata == null) {
			return true;
		}
		StringBuilder errMsgBuilder = new StringBuilder();
		if(!this.checkMetaModifier(lastestMetadata,modifyDate, errMsgBuilder)) {
			getView().showErrorNotification(errMsgBuilder.toString());
			return false;
		}
		String oldMergeVer = (String)getPageCache().get(MERGE_VERSION);
		if (!StringUtils.isBlank(oldMergeVer)) {
			String newMergeVer = (String) lastestMetadata.get(MERGE_VERSION);
			if (!oldMergeVer.equals(newMergeVer)) {
				log.info(String.format("该表单元数据或源页面已经被其他用户保存，可能存在版本冲突，请刷新页面后修改,设计器缓存版本：%s,新版本：%s",oldMergeVer,newMergeVer));
				getView().showErrorNotification(ResManager.loadKDString("该表单元数据已经被其他用户保存，可能存在版本冲突，请刷新页面后修改。", "FormDesignerPlugin_15", BOS_DESIGNER_PLUGIN, new Object[0]));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Allows editing only resources of the current developer. bizext sessions pass; a missing
	 * developer registration fails; data whose isDeveloper is false passes. Otherwise the
	 * converted metadata's Isv must equal the current id, and a blank Isv matches when the current
	 * developer is ISV_KINGDEE. Each failure shows an error.
	 */
	protected boolean resourceCheck(Map<String, Object> content) {
		if(isBizObjExt()) {
			return true;
		}
		String currentIsv = ISVService.getISVInfo().getId();
		if(StringUtils.isBlank(currentIsv)) {
			String errorMsg = ResManager.loadKDString("当前数据中心未注册开发商，请使用超级管理员账号登录并注册开发商。", "DesignerData_1", BOS_DESIGNER_PLUGIN, new Object[0]);
			getView().showErrorNotification(errorMsg);
			return false;
		}
		Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
		String modelType =  (String) formMeta.get("ModelType");
		MetadataConverter converter = "PrintModel".equals(modelType) ? new PrintMetadataConverter()
				: new FormMetadataConverter();
		AbstractMetadata meta = converter.convertTo(content);
		String metadataIsv = meta.getIsv();
		// 当前开发商为默认开发商且元数据开发商为空时，视为相同
		if (ISV_KINGDEE.equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)) {
			metadataIsv = currentIsv;
		}
		// 设计器中数据不属于开发态，不需要校验
		Boolean isDeveloper = (Boolean) content.get("isDeveloper");
		if (null != isDeveloper && !isDeveloper) {
			return true;
		}else {
			if (StringUtils.equals(currentIsv, metadataIsv)) {
				return true;
			} else {
				String errorMsg = ResManager.loadKDString("资源不属于当前开发商，请进入开发平台应用，将资源扩展后再进行编辑。", "FormDesignerPlugin_27", BOS_DESIGNER_PLUGIN, new Object[0]);
				getView().showErrorNotification(errorMsg);
				return false;
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private boolean existDraftOp(Map<String, Object> content) {
		List<Object> formItems = (List<Object>) ((Map<String, Object>) content.get(FORM_META)).get(ITEMS);
		for (Object object : formItems) {
			Map<String, Object> map = (Map<String, Object>) object;
			Object operationKey = map.get("OperationKey");
			if ("draft".equals(operationKey)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Default save through DesignerData; the test-save and deploy paths pass their own save
	 * functions to the overload below.
	 */
	private void saveData() {
		this.saveData((content, oldContent)-> {
			DesignerData designerData = new DesignerData();
			return designerData.save(content, oldContent);
		});
	}
	
	/**
	 * Saves the main designer content after guards checked in this order: gray group, production,
	 * deployment, permission and lock, print-template edit right, content present, version check,
	 * entry primary keys, sub-designer commit, draft operations, developer ownership, mobile
	 * column mapping. Each failed guard returns after its notification. The save function gets the
	 * content and the old snapshot, and its result is analysed.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void saveData(BiFunction<Map<String, Object>, Map<String, Object>, Map<String, Object>> saveFunc) {
		if (AppGroupUtils.isGrayGroup()) {
			String errorMsg = ResManager.loadKDString("灰度功能不允许编辑元数据。", "FormDesignerPlugin_32", BOS_DESIGNER_PLUGIN, new Object[0]);
			getView().showErrorNotification(errorMsg);
			return;
		}

		if (isProductEnv() && !isPrintModel()) {
			String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "FormDesignerPlugin_28", BOS_DESIGNER_PLUGIN, new Object[0]);
			getView().showErrorNotification(errorMsg);
			return;
		}
		
		//平台进行升级提示
		if (EnvTypeHelper.isDeploying()) {
			String errorMsg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "FormDesignerPlugin_31", BOS_DESIGNER_PLUGIN, new Object[0]);
			getView().showErrorNotification(errorMsg);
			return;
		}

		JSONObject arg = devPermission();
		boolean verifyPermissionAndLock = verifyPermissionAndLock(arg);
		if(!verifyPermissionAndLock) {
			return ;
		}

		if (isPrintModel()) {
			FormShowParameter showParameter = getView().getFormShowParameter();
			String tplId = (String) showParameter.getCustomParam("id");
			if (!getOrCreateDesignService().isCanEditTpl(tplId)) {
				getView().showErrorNotification(ResManager.loadKDString("保存失败，套打模板的创建组织和当前组织不一致。", "FormDesignerPlugin_33", BOS_DESIGNER_PLUGIN, new Object[0]));
				return;
			}
		}
		FormDesigner designer = (FormDesigner) this.getView().getControl(FORM_DESIGNER);
        Map<String, Object> content = designer.getContent();
		// An empty designer returns silently.
		if (content == null ) {return;}
		// This reads the "modelType" key of the content; print templates skip the conflict check.
		if (!"PrintModel".equalsIgnoreCase(content.get("modelType").toString())) {
			if (!this.checkMetadataVersion()) {return;}
		}
        //多语言值获取
        content.put(LOCALE_ITEMS, SerializationUtils.fromJsonString(getPageCache().get(LOCALE_ITEMS), Map.class));
        // 通过系统属性控制是否校验，默认为true进行检查
        String talentCode = RequestContext.get().getTenantCode();
        // 保存前校验分录主键是否存在
    	if ("true".equals(System.getProperty(talentCode+"_validateEntryPrimary", "true"))) {
    		// The check runs unless the system property "<tenant code>_validateEntryPrimary" is
    		// set to something other than "true"; for tenant "t1" the property is
    		// "t1_validateEntryPrimary".
    		if (!validateEntryPrimaryKey(content)) {
    			return;
    		}
    	}
		// The sub-view's result is written into the content here, so every check below sees the
		// merged metadata.
		boolean isCommit = this.commitSubDesignerData(content);
		if (isCommit && !content.isEmpty()) {
            // 存在draft,保存拦截
            boolean flag = existDraftOp(content);
            if (flag) {
				getView().showErrorNotification(
						ResManager.loadKDString("现在draft全部修改为save,请修改后保存", "FormDesignerPlugin_19",
								BOS_DESIGNER_PLUGIN, new Object[0]));
				return;
			}
            if (!this.resourceCheck(content)) {return;}
            
            // Both column types are checked. The text check runs first, and if it fails the
            // picture check is skipped.
            if (!this.mobTableFieldValidate(content,"text")||!this.mobTableFieldValidate(content,"picture")){return;}
            
            if(isPrintModel()) {
            	this.getOrCreateDesignService().beforeSave(content);
            }			
			// The old snapshot is parsed back into a map for the save function.
			String oldContent = (String) this.getPageCache().get(OLD_METADATA);   
			Map<String, Object> result = new HashMap<>(16);
            try {
				result = saveFunc.apply(content, SerializationUtils.fromJsonString(oldContent, Map.class));
			} catch (Throwable e) {
				// With the public "showstacktrace" parameter set, the original exception
				// propagates; otherwise it is logged and replaced by a generic KDBizException.
				if(isShowStackTrace()) {
					throw e;
				}
				log.error("设计器保存失败.",e);
				throw new KDBizException(ResManager.loadKDString("保存失败。", "FormDesignerPlugin_43", BOS_DESIGNER_PLUGIN, new Object[0]));
			}

			if(isPrintModel()) {
            	this.getOrCreateDesignService().afterSave(content);
            }			
            // The saved time, or the current time when the result has none, becomes the base for
            // the next conflict check, so a later save by someone else is compared against this
            // one.
            Date date = (Date) result.get(MODIFY_DATE);
            this.getPageCache().put("modifyDate", String.valueOf((date == null) ? System.currentTimeMillis() : date.getTime()));
            this.analyseSaveResult(content, result);
        }
	}

	/**
	 * True only when the cached public parameters hold "showstacktrace" as true. An empty cache, a
	 * missing entry or any error gives false.
	 */
	private static boolean isShowStackTrace() {
		try {
			 Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
			 if(cache.size() <= 0) {
				return false;
			 }
			 Object isShowStackTrace = cache.get("showstacktrace");
			 if(isShowStackTrace == null) {
				 return false;
			 }
			return (Boolean) isShowStackTrace;
		} catch (Throwable ex) {
			log.error("获取公共参数失败.",ex);
			return false;
		}

	}


	/**
	 * 手机表单的文本控件与图片控件不能相互映射
	 */
	@SuppressWarnings("unchecked")
	private boolean mobTableFieldValidate(Map<String, Object> content,String fieldType) {
		// Checks that mobile table columns map fields of the right kind. For each column of the
		// requested type in the root item's MobMeta, the mapped entity field's RefBaseFieldId
		// leads to the base-data field. That field's BaseEntityId, with the entity field's
		// RefDisplayProp, gives the displayed property. A text column showing a picture property,
		// or a picture column showing a non-picture property, fails. Missing metadata parts pass.
		if (content == null || StringUtils.isBlank(fieldType)) {
			return true;
		}
		String TEXT = "text";
		String PICTURE = "picture";
		
		String mapFieldKey = "";
		String mobTableColKey = "";
		String mobTableColName = "";
		String _Type_ = "TextMobTableColumnAp";
		
		// By default the check targets text columns and recommends picture columns; the picture
		// check swaps both.
		String recommendType = ResManager.loadKDString("图片", "FormDesignerPlugin_44", "bos-designer-plugin", new Object[0]);
		
		if(fieldType.equalsIgnoreCase(PICTURE)) {
			_Type_ = "PictureMobTableColumnAp";
			recommendType = ResManager.loadKDString("文本", "FormDesignerPlugin_45", "bos-designer-plugin", new Object[0]);
		}
		if (content.get(FORM_META) != null && ((Map<String, Object>) content.get(FORM_META)).get(ITEMS) != null) {
			Object items = ((Map<String, Object>) content.get(FORM_META)).get(ITEMS);
			if (((List<Map<String, Object>>) items).get(0) != null
					&& ((List<Map<String, Object>>) items).get(0).get(MOB_META) != null
					&& ((Map<String, Object>) ((List<Map<String, Object>>) items).get(0).get(MOB_META)).get(ITEMS) != null) {
				Iterator<Map<String, Object>> mobMetaIte = ((List<Map<String, Object>>) ((Map<String, Object>) ((List<Map<String, Object>>) items).get(0).get(MOB_META)).get(ITEMS)).iterator();
				while (mobMetaIte.hasNext()) {
					Map<String, Object> map = mobMetaIte.next();
					if(_Type_.equals(map.get("_Type_"))) {
						mapFieldKey = (String)map.get("MobTableField");
						mobTableColKey = (String)map.get("Key");
						mobTableColName = (String)map.get("Name");
					}
					if(StringUtils.isNotBlank(mapFieldKey)&&StringUtils.isNotBlank(mobTableColKey)&&StringUtils.isNotBlank(mobTableColName)) {
						String baseFieldId = "";
						String displayProp = "";
						String baseFieldPropKey = "";
						String baseFieldPropName = "";
						if (content.get(ENTITY_META) != null && ((Map<String, Object>) content.get(ENTITY_META)).get(ITEMS) != null) {
							ArrayList<Map<String,Object>> entityItems = (ArrayList) ((Map<String, Object>) content.get(ENTITY_META)).get(ITEMS);
							for(Map<String,Object> item : entityItems) {
								if (!mapFieldKey.equals(item.get("Key"))) {
									continue;
								} else {
									baseFieldId = (String)item.get("RefBaseFieldId");
									displayProp = (String)item.get("RefDisplayProp");
									baseFieldPropKey = (String)item.get("Key");
									baseFieldPropName = (String)item.get("Name");
									break;
								}
							}
							// Only base-data references are checked; other fields have no
							// RefBaseFieldId.
							if(StringUtils.isNotBlank(baseFieldId)) {
								String baseEntityId = "";
								for(Map<String,Object> item : entityItems) {
									if (baseFieldId.equalsIgnoreCase((String)item.get("Id"))) {
										baseEntityId = (String)item.get("BaseEntityId");
										break;
									}
								}
								if(StringUtils.isNotBlank(baseEntityId)&&StringUtils.isNotBlank(displayProp)) {
									MainEntityType entityType = (MainEntityType)EntityMetadataCache.getDataEntityTypeById(baseEntityId);
									DynamicProperty property = entityType.getProperty(displayProp); 
									if(fieldType.equalsIgnoreCase(TEXT)&&property instanceof PictureProp
											||fieldType.equalsIgnoreCase(PICTURE)&&!(property instanceof PictureProp)) {
										String errorMsg = String.format(ResManager.loadKDString("移动表单的%1$s(%2$s)不可映射表单的%3$s(%4$s)，请使用表格%5$s进行映射。", "FormDesignerPlugin_36", "bos-designer-plugin", new Object[0]), mobTableColName,mobTableColKey,baseFieldPropName,baseFieldPropKey,recommendType);
										getView().showErrorNotification(errorMsg);
										return false;
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Created once and shared by every instance.
	 */
	protected IFormDesignService getOrCreateDesignService() {
		if (formDesignService == null) {
			formDesignService = (IFormDesignService)TypesContainer.createInstance("kd.bos.designer.PrintDesignerService");
		}
		return formDesignService;
	}
	
	/**
	 * Builds the arguments for verifyPermissionAndLock: the cached app id, resolved from the form
	 * id when blank, and the cached form number used for the lock check.
	 */
	private JSONObject devPermission() {
		String appId = (String) getPageCache().get(BIZ_APPID);
		String id = (String) getPageCache().get("id");
		if (appId == null || StringUtils.isBlank(appId)) {
			appId = GitPermissionUtil.getBizAppId(id);
		}	
		String number = (String) getPageCache().get(NUMBER);
		JSONObject arg = new JSONObject();
		arg.put(BIZ_APPID, appId);
		arg.put("biznumber", number);
		return arg;
	}
	
	/**
	 * Requires development permission on the app, then refuses when the page is locked, naming the
	 * lock holder. Each refusal shows a tip and returns false.
	 */
	private boolean verifyPermissionAndLock(JSONObject arg) {
		
		String bizAppId = arg.getString(BIZ_APPID);
		boolean isPermission = DevVerifyServiceHelper.verifyPermission(null, bizAppId);
		if(!isPermission) {
			String tip = ResManager.loadKDString("您没有开发平台上该应用的权限，请联系管理员。", "FormDesignerPlugin_34", BOS_DESIGNER_PLUGIN, new Object[0]);
			getView().showTipNotification(tip);
			return false;
		}
		String bizNumber = arg.getString("biznumber");
		Map<String, Object> lockInfo = DevVerifyServiceHelper.verifyLock(null, bizNumber);
		if((boolean) lockInfo.get("result")) {
			String userName = (String) lockInfo.get("username");
			String tip = String.format(ResManager.loadKDString("该页面已被【%s】锁定。", "FormDesignerPlugin_35", BOS_DESIGNER_PLUGIN, new Object[0]), userName);
			getView().showTipNotification(tip);
			return false;
		}
		return true;
	}
	
	/**
	 * Finishes a save. On success, field mappings are saved unless the field creation way is "3",
	 * and developer changes are checked against the load-time content. The old snapshot, id,
	 * number and open form id are refreshed, logs are written and the metadata is pushed to git; a
	 * "warning" in the result turns the success message into a tip. On failure, the errors are
	 * marked in the designer and their texts are shown together.
	 */
	private void analyseSaveResult(Map<String, Object> content, Map<String, Object> result) {
		FormDesigner designer = (FormDesigner) this.getView().getControl(FORM_DESIGNER);
        boolean success = (boolean) result.get("success");
        if (success) {
        	if (!"3".equals(FieldsType.getFieldCreateWay())) {
    			this.saveFieldsMap(designer);
    		}
			String originMetaCache = (String) getPageCache().get("originMetadata");
			MetaIsvCheck.check(getView(), content, originMetaCache);

			getPageCache().put(OLD_METADATA, SerializationUtils.toJsonString(content));
            // 更新设计器返回的id
            String openformId =(String) ((Map<String,Object>)content.get(FORM_META)).get("Key");
            String oldKey =  getPageCache().get(OPEN_FORM_ID);
            // When the form number has changed, bill types bound to the old number are moved to
            // the new one.
            if(!openformId.equals(oldKey)){
            	getPageCache().put(OPEN_FORM_ID, openformId);
            	// 更新源表单对应的业务单据类型的formid
            	BillTypeServiceHelper.updateBillTypeFormId(openformId, oldKey);
            }
			
			Map<String, String> cacheValues = new HashMap<>(3);
			Map<String,Object> contentMap = (Map<String, Object>) content.get(FORM_META);
			cacheValues.put(OPEN_FORM_ID, openformId);
			cacheValues.put("id", (String)contentMap.get("Id") );
			cacheValues.put(NUMBER, (String)contentMap.get("Key") );
			// After the first save of a new form, the saved Id and Key are cached, so later saves,
			// exports and previews use them.
			getPageCache().put(cacheValues);
			getPageCache().remove(REALTIME_METADATA);
            // 增加运营日志
            buildLogInfo(openformId);
            // 增加元数据保存日志
            writeLog((String)contentMap.get("Id"),openformId);
            saveMetadataToRepository();
            if(Boolean.TRUE.equals(result.get("warning"))){
                getView().showTipNotification((String)result.get("message"));
            }else{
                getView().showSuccessNotification((String) result.get("message"));
            }
        }else {
        	List<ErrorInfo> errorList = (List<ErrorInfo>) result.get("errors");
        	String strError = SerializationUtils.toJsonString(errorList);
        	// The ErrorInfo list is converted to plain maps through a JSON round trip, the shape
        	// that designer.showErrors takes.
        	List<Map<String,Object>> errorMaps = SerializationUtils.fromJsonStringToList(strError, Map.class);
        	designer.showErrors(errorMaps);
        	getView().showErrorNotification(buildErrMsg(errorList));
		}
	}

	/**
	 * Pushes the saved page to the git repository with the cached session id. Failures are only
	 * logged, so the save still counts as successful.
	 */
	private void saveMetadataToRepository() {
		try {
			// 保存git元数据
			GitSaveMetadata saveMetadata = new GitSaveMetadata();
			String gitSessionId = (String) getPageCache().get("gitSessionId");
			String id = (String) getPageCache().get("id");
			String bizAppId = (String)getPageCache().get(BIZ_APPID);
			saveMetadata.saveMetadataToRepository(gitSessionId,bizAppId,id ,"page");
		} catch (Exception e) {
			log.info("git save metadata error", e);
		}
	}
	
	/**
	 * Joins the error texts without a separator: "A" and "B" give "AB".
	 */
	private String buildErrMsg(List<ErrorInfo> errorList) {
		List<String> list = new ArrayList<>(10);
		for (ErrorInfo error : errorList) {
			list.add(error.getError());
		}
		StringBuilder str = new StringBuilder();
		for (String c : list) {
			str.append(c);
		}
		return str.toString();
	}
	
	/**
	 * Writes the active sub-view's result into the given content instead of into the designer.
	 * Query lists have no sub-view; they are validated against the entity items and fail with an
	 * error. For other models, having nothing to commit counts as success, and a String result
	 * refuses, shown as a tip when not blank. Any other result is stored in the root form item
	 * under its propertyName with its value.
	 */
	@SuppressWarnings("unchecked")
	public boolean commitSubDesignerData(Map<String, Object> content) {
		FormDesigner subdesigner = (FormDesigner) this.getView().getControl(SUB_FORM_DESIGNER);
		String modelType =  (String)getPageCache().get(MODE_TYPE);
		if (!"QueryListModel".equals(modelType)) {
			Map<String, Object> tmap = subdesigner.getContent();
			if (tmap == null) {
				return true;
			}
            String designerName = (String) tmap.get(DESIGNER);
            if (StringUtils.isBlank(designerName)) {
				return true;
			}
            ISubDesginer plugin = null;
            if (!LIST_META.equals(designerName) && !MOB_LIST_META.equals(designerName)) {
                if (MOB_META.equals(designerName)) {
                    plugin = new MobBillDesignerPlugin();
                }
            } else {
                plugin = new BillListCDWDesignerPlugin();
            }
            if (plugin != null) {
                if (plugin instanceof IFormPlugin) {
                    ((IFormPlugin)plugin).setView(this.getView());
                } 
                Map<String, Object> params = (Map<String, Object>) tmap.get(DESIGNER_PARAMS);
                params.put(PROPERTY_NAME, designerName);
                Object v = plugin.getReturnData(subdesigner, params);
				if (v instanceof String) {
					if (StringUtils.isNotBlank(v)) {
						getView().showTipNotification((String) v);
					}
					return false;
				} else {
					Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
					List<Map<String,Object>> items = (List<Map<String, Object>>) formMeta.get(ITEMS);
					Map<String,Object> formAp = items.get(0);
					Map<String, Object> value = (Map<String, Object>)v;
					formAp.put((String)value.get(PROPERTY_NAME), value.get(VALUE));

				}
            }
		}
        else
        {
            ListDesignerValidator listDesignerValidator = new ListDesignerValidator();
            String validate = listDesignerValidator.validate(content, null, (List<Map<String, Object>>) ((Map<String, Object>) content.get(ENTITY_META)).get(ITEMS));
            if (StringUtils.isNotBlank(validate)){
                getView().showErrorNotification(validate);
                return false;
            }
        }
        return true;
	}

    /**
     * Opens the parameter publish console for parameter forms. The app id comes from the page
     * parameters, or else from the runtime metadata. The model type suffix picks the parameter
     * type: "public" for public parameters and the app id for application parameters. Cloud
     * parameters only get a message, and any other type gets an error; neither opens the console.
     */
    private void doPublish() {

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_parapublishconsole");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setParentFormId(this.getView().getFormShowParameter().getFormId());

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String appId = (String) params.get(BIZ_APPID);
        if (StringUtils.isBlank(appId))
        {
            String id = (String) params.get("id");
            AbstractMetadata metadata = MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
            appId = metadata.getBizappId();
        }
        String modelType = (String) getPageCache().get(MODE_TYPE);

        DynamicObject cloudObj = BizCloudServiceHelp.getBizCloudByAppID(appId);

        switch (modelType){
            case "ParameterFormModel_public":
                parameter.setCustomParam(PARAM_TYPE,"public");
                break;
            case "ParameterFormModel_cloud":
                parameter.setCustomParam(PARAM_TYPE,cloudObj.getString("id"));
                getView().showMessage(ResManager.loadKDString("暂不支持云参数发布。", "FormDesignerPlugin_26", BOS_DESIGNER_PLUGIN, new Object[0]));
                return;
            case "ParameterFormModel_application":
                parameter.setCustomParam(PARAM_TYPE,appId);
                break;
            default:
                getView().showErrorNotification(ResManager.loadKDString("只支持公共参数、云产品参数、应用参数的发布", "FormDesignerPlugin_20", BOS_DESIGNER_PLUGIN, new Object[0]));
                return;
        }
        parameter.setCustomParam(SHOW_FORM_LANG_PARAM, getPreviewLang());
        this.getView().showForm(parameter);
    }

	/**
	 * Rebuilds the designer when the "Language" property changes. The content, with the cached
	 * locale items added back, is converted for that language, and inherit flags are restored from
	 * stored metadata. The preview language follows, the designer is reopened, and the locale
	 * items are cached again.
	 */
	public void afterSetProperty(PropertyEvent e) {
		String propertyName = e.getPropertName();
		if ("Language".equals(propertyName)) {
			FormDesigner designer = (FormDesigner) getView().getControl(FORM_DESIGNER);
			@SuppressWarnings("unchecked")
			Map<String, Object> content = designer.getContent();
			String lang = (String)e.getParam().get(VALUE);
			content.put(LOCALE_ITEMS, SerializationUtils.fromJsonString(getPageCache().get(LOCALE_ITEMS), Map.class));
			DesignerData designerData = new DesignerData();
			Map<String, Object> tMap = designerData.getMeatadata(content, lang);
			String modelType = (String)tMap.get(MODE_TYPE);
			fillInheritProperty(tMap,lang);
			switchPreviewLang(lang);
			designer.open(modelType, tMap);
			designer.sendFieldProsLock(DesignerUtils.getSpecialPropsExtensible((String)tMap.get("id")));
			designer.sendMulLangProperty((Map<String, Map<String, Object>>)tMap.remove("clientLocaleItems"));
			getPageCache().put(LOCALE_ITEMS, SerializationUtils.toJsonString(tMap.remove(LOCALE_ITEMS)));
		}
	}

	/**
	 * 从存储到数据库的设计器元数据中找到数据，填充继承关系，防止初始化页面继承数据丢失
	 * @param designMeta 设计器元数据
	 * @param lang 当前语言
	 */
	@SuppressWarnings("unchecked")
	private void fillInheritProperty(Map<String, Object> designMeta, String lang) {
		// Copies "Inherit" by item Id from the stored metadata in the same language into the
		// rebuilt form and entity items. Items missing from the stored copy, or without a flag
		// there, keep their value, and a form with no id is left as it is.
		if (null == designMeta) {
			return;
		}
		String id = (String) designMeta.get("id");
		if (StringUtils.isBlank(id)) {
			return;
		}
		Map<String, Object> originDesignMeta = MetadataDao.loadDesignerMetadata(id, lang);
		if (null == originDesignMeta) {
			return;
		}
		
		Map<String, Object> originFormMeta = (Map<String, Object>) originDesignMeta.get("formmeta");
		Map<String, Object> originEntityMeta = (Map<String, Object>) originDesignMeta.get("entitymeta");
		Map<String,Boolean> originControlInheritMap = getInheritMap(originFormMeta);
		Map<String,Boolean> originEntityInheritMap = getInheritMap(originEntityMeta);
		
		Map<String, Object> formMeta =  (Map<String, Object>) designMeta.get("formmeta");
		Map<String, Object> entityMeta = (Map<String, Object>) designMeta.get("entitymeta");
		fillInherit(formMeta,originControlInheritMap);
		fillInherit(entityMeta,originEntityInheritMap);
	}

	@SuppressWarnings("unchecked")
	private void fillInherit(Map<String, Object> meta, Map<String, Boolean> inheritMap) {
		if (null == meta) {
			return;
		}
		List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get("Items");
		if (null == items) {
			return;
		}
		for(Map<String, Object> item : items) {
			String id = (String) item.get("Id");
			if (StringUtils.isNotBlank(id)) {
				Object idValue = inheritMap.get(id);
				if(idValue!=null) {
					item.put("Inherit", idValue);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private Map<String,Boolean> getInheritMap(Map<String, Object> meta) {
		Map<String,Boolean> inheritMap = new HashMap<>();
		if (null == meta) {
			return inheritMap;
		}
		List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get("Items");
		if (null == items) {
			return inheritMap;
		}
		for(Map<String, Object> item: items) {
			String id = (String) item.get("Id");
			Boolean inherit =  (Boolean) item.get("Inherit");
			if(StringUtils.isNotBlank(id)&&null!= inherit) {
				inheritMap.put(id, inherit);
			}
		}
		return inheritMap;
	}

	/**
	 * Handles client events for user themes and for the mobile control preview.
	 */
	public void customEvent(CustomEventArgs e) {
		String key = e.getKey();
		long userID = 0;
		long themeID = 0;
		String userIDStr = null;
		String themeIDStr = null;
		IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		switch (key) {
			case GET_USER_THEME:
			  userIDStr = RequestContext.get().getUserId();
			  // A user id that is not a number ends the event without a reply.
			  try {
				  userID = Long.parseLong(userIDStr);
			  }catch (Exception ex) {
				  return;
			  }
			  Map<String,Object> theme = UserServiceHelper.getUserTheme(userID);
			  clientViewProxy.invokeControlMethod(getView().getPageId(), GET_USER_THEME, new Object[] { theme });
			 break;
			case "setUserTheme":
			  userIDStr = RequestContext.get().getUserId();
			  themeIDStr = e.getEventArgs();
			  try {
				  userID = Long.parseLong(userIDStr);
			  }catch (Exception ex) {
				  return;
			  }
			  // A numeric theme id uses the Long overload; a non-numeric one, and also "0", is
			  // passed as the string. Example: "1024" is passed as a number and "blue" as a
			  // string. In both cases the string is cached in the "bos" app cache as themeNum,
			  // under "theme" plus the user id.
			  try {
				  themeID = Long.parseLong(themeIDStr);
			  }catch (Exception ex) {
				  themeID = 0;
			  }
			  if (themeID == 0) {
				  UserServiceHelper.setUserTheme(Long.valueOf(userID), themeIDStr);
			  }
			  else {
				  UserServiceHelper.setUserTheme(Long.valueOf(userID), Long.valueOf(themeID));
			  }
			  Map<String,Object> result = new HashMap<>();
			  result.put("themeNum", themeIDStr);
			  AppCache.get("bos").put("theme" + userID, SerializationUtils.toJsonString(result));
			  break;
			case "getThemeCSS":
		       	  themeIDStr = e.getEventArgs();
			      String themeNum = themeIDStr;
					// An empty theme number sends an error text to the client instead of CSS.
					if (StringUtils.isEmpty(themeNum)) {
						String errorMessage = ResManager.loadKDString("参数解析异常：不存在参数“themeNum”。", "FormDesignerPlugin_21", BOS_DESIGNER_PLUGIN, new Object[0]);
						clientViewProxy.invokeControlMethod(getView().getPageId(), "getThemeCSS", new Object[] {errorMessage});
						return;
					}
				      String css = UserServiceHelper.getThemeCSS(themeNum);
				      clientViewProxy.invokeControlMethod(getView().getPageId(), "getThemeCSS", new Object[] { css });
				     break;
			case "showMobileCtrl":
				preview("cos_component", "MobileBillFormModel");
				break;
			default:
				break;
		}
	}

	/**
	 * Ctrl with key code 83 runs the same save as the Save button.
	 */
	public void keyDown(KeyPressArgs keys) {
		if (keys.isCtrlKey() && keys.getKeyCode() == 83) {
			this.saveData();
		}
	}

	/**
	 * After a control is added, each CardEntryAp entry that has a root id, an entry id and
	 * "setAttr" attributes gets its operations generated. Each such entry updates the entity
	 * operations and the form item properties in both designers. The "operations" list is shared
	 * across entries, so an operation created for one entry is reused by the next.
	 */
	@SuppressWarnings("unchecked")
	public void afterAddControl(AfterAddControlEvent event) {
		Map<String, Object> params = event.getParams();
		List<Map<String, Object>> ops = new ArrayList<>(10);
		List<Map<String, Object>> dataList = new ArrayList<>(10);
		if ((params.get("operations") == null) || (params.get("data") == null)) {return;}
		ops = (List<Map<String, Object>>) params.get("operations");
		dataList = (List<Map<String, Object>>) params.get("data");

		if (ops.isEmpty() || dataList.isEmpty()) {return;}
		String rootId = "";
		for (Map<String, Object> data : dataList) {
			rootId = (String) data.get("rootId");
			String entryId = "";
			if ("CardEntryAp".equalsIgnoreCase((String) data.get("controlType"))) {
				entryId = (String) data.get("entryId");
			}
			
			if (StringUtils.isBlank(rootId) || StringUtils.isBlank(entryId)) {continue;}
			Map<String, Object> attributes = (Map<String, Object>) data.get("setAttr");
			if ((attributes == null) || attributes.isEmpty()) {continue;}
			List<Map<String, Object>> formDataList = new ArrayList<>(10);
			Map<String, Object> entityOpData = handleOperationData(attributes, formDataList, ops, entryId, rootId);
			setOperationAndContent(entityOpData, formDataList);
		}
	}
	
	/**
	 * Ensures one operation per requested type for the entry and builds the property updates. An
	 * existing operation matches by OperationType and Parameter.EntryId, both ignoring case;
	 * otherwise CreateOperationUtils makes a new one, which is appended to ops. The entity update
	 * replaces Operations with the whole ops list. For the form update, OperationKey sets the key
	 * and Name from the last type's operation, CardOperationBar lists them all, and other props
	 * produce no form update.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> handleOperationData(Map<String, Object> attribute, List<Map<String, Object>> formDataList, List<Map<String, Object>> ops, String entryId, String rootId) {
		Map<String, Object> entityOpData = new HashMap<>(5);
		String itemId = (String) attribute.get("id");
		String propName = (String) attribute.get("prop");
		String opName = "";
		String opKey = "";
		List<String> opTypes = (List<String>) attribute.get("type");
		
		if (StringUtils.isBlank(itemId) || StringUtils.isBlank(propName) || (opTypes == null || opTypes.isEmpty())) {return entityOpData;}
		List<Map<String, Object>> addOps = new ArrayList<>(10);
		// 创建操作元数据
		for (String opType : opTypes) {
			Map<String, Object> addOp = new HashMap<>(6);
			// 判断如果生成过，就不需要再次生成了
			boolean existOp = false;
			for (Map<String, Object> op : ops) {
				if (op != null && opType.equalsIgnoreCase((String) op.get("OperationType"))) {
					Map<String, Object> par = (Map<String, Object>) op.get("Parameter");
					if (par != null && entryId.equalsIgnoreCase((String) par.get("EntryId"))) {
						addOp = op;
						existOp = true;
						break;
					}
				}
			}
			// 生成操作元数据
			if (addOp.get("Id") == null || !existOp) {
				addOp = CreateOperationUtils.createOperationByTypeAndId(opType, entryId);
			}
			opName = (String) addOp.get("Name");
			opKey = (String) addOp.get("Key");
			addOps.add(addOp);
			// 缓存生成的值
			if (!existOp) {ops.add(addOp);}
		}
		// 单据体元数据拼装
		if (entityOpData.get("value") == null) {
			entityOpData.put("alias", getOperationAlias(ops));
			entityOpData.put("itemId", rootId);
			entityOpData.put("metaType", "entitymeta");
			entityOpData.put("propertyName", "Operations");
			entityOpData.put("value", ops);
		}
		// 表单元数据拼装
		Map<String, Object> formData = new HashMap<>(6);
		formData.put("itemId", itemId);
		formData.put("metaType", "formmeta");
		if ("OperationKey".equalsIgnoreCase(propName)) {
			formData.put("propertyName", propName);
			formData.put("opName", opName);
			formData.put("operations", entityOpData);
			formData.put("value", opKey);
			formDataList.add(formData);
			Map<String, Object> formData1 = new HashMap<>(6);
			formData1.put("itemId", itemId);
			formData1.put("metaType", "formmeta");
			formData1.put("propertyName", "Name");
			formData1.put("value", opName);
			formDataList.add(formData1);
		}
		else if ("CardOperationBar".equalsIgnoreCase(propName)) {
			formData.put("alias", getOperationAlias(addOps));
			formData.put("propertyName", propName);
			List<Map<String, Object>> valueList = new ArrayList<>(10);
			// Bar entries get fresh ids and 1-based indexes in type order, so two operations get
			// Index 1 and 2; all share the same Visible list.
			int index = 1;
			for (Map<String, Object> op : addOps) {
				Map<String, Object> value = new HashMap<>(5);
				value.put("Id", Uuid16.create().toString());
				value.put("Key", op.get("Key"));
				value.put("Name", op.get("Name"));
				value.put("Index", (index++));
				value.put("Visible", "init,new,edit,view,submit,audit");
				value.put("OpKey", op.get("Key"));
				valueList.add(value);
			}
			formData.put("value", valueList);
			formDataList.add(formData);
		}

		return entityOpData;
	}
	
	/**
	 * Applies the entity update before the form updates, on the main designer and on the
	 * sub-designer, each when it exists.
	 */
	private void setOperationAndContent(Map<String, Object> entityOpData, List<Map<String, Object>> formDataList) {
		IFormView formView = this.getView();
		FormDesigner designer = (FormDesigner) formView.getControl(FORM_DESIGNER);
		FormDesigner subDesigner = (FormDesigner) formView.getControl(SUB_FORM_DESIGNER);
		if (designer != null) {
			designer.setProperty(entityOpData);
			designer.setProperty(formDataList);
		}
		if (subDesigner != null) {
			subDesigner.setProperty(entityOpData);
			subDesigner.setProperty(formDataList);
		}
	}
	
	/**
	 * Joins operation names with commas, skipping null entries: names "Add" and "Delete" give
	 * "Add,Delete". Null or empty input gives "".
	 */
	private String getOperationAlias(List<Map<String, Object>> ops) {
		StringBuilder alias = new StringBuilder();
		if (ops != null && !ops.isEmpty()) {
			for (Map<String, Object> op : ops) {
				if (op != null) {
					alias.append(alias.length() == 0 ? "" : ",").append(op.get("Name"));
				}
			}
		}
		return alias.toString();
	}
	
	/**
	 * Writes an operation log entry for the saved form through the log service.
	 */
	protected void buildLogInfo(String formId) {
		ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
		OpLogAppInfo logInfo = doBuildLogInfo(formId);
		logService.addLog(logInfo);
	}

	/**
	 * The entry is filed under the "ide" app with the current user, org, client and IP, the save
	 * operation name and status "1".
	 */
	private OpLogAppInfo doBuildLogInfo(String formId) {
		OpLogAppInfo logInfo = new OpLogAppInfo();
		logInfo.setUserID(RequestContext.get().getCurrUserId());
		logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("ide"));
		logInfo.setBizObjID(formId);
		logInfo.setOrgID(RequestContext.get().getOrgId());
		logInfo.setOpTime(new Date());
		logInfo.setClientType(RequestContext.get().getClient());
		logInfo.setClientIP(RequestContext.get().getLoginIP());
		MultiLangEnumBridge formDesignerSave = new MultiLangEnumBridge(
				 "保存表单元数据", "FormDesignerPlugin_48", BOS_DESIGNER_PLUGIN);
		MultiLangEnumBridge desc = new MultiLangEnumBridge(
				 "表单元数据保存成功", "FormDesignerPlugin_22", BOS_DESIGNER_PLUGIN);
		logInfo.setOpName("saveFormMeta", formDesignerSave);
		logInfo.setStatus("1");
		logInfo.setKeyWord(formId);
		logInfo.setOpDesc(desc, new String[0]);
		return logInfo;
	}
	
	/**
	 * Records a metadata log row under a new global id. bizext sessions log only when the cached
	 * operation key is "testsave" or "testdeploy"; other sessions always log a form-design save.
	 * Errors are logged and not passed on.
	 */
	private void writeLog(String formId,String formNumber) {
		try {
			long fid = DB.genGlobalLongId();
			MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
			if (isBizObjExt()) {
				String bizOperateKey = (String)getPageCache().get(BIZ_OPERATE_KEY);
				if ("testsave".equals(bizOperateKey)) {
					logService.addMetaLog(formId,formNumber,MetaLogType.BizObjExtSave.getValue(),fid,MetaType.Form.getValue());
				}else if ("testdeploy".equals(bizOperateKey)) {
					logService.addMetaLog(formId,formNumber,MetaLogType.BizObjExtDeploy.getValue(),fid,MetaType.Form.getValue());
				}
			}else {				
				logService.addMetaLog(formId,formNumber,MetaLogType.FormDesign.getValue(),fid,MetaType.Form.getValue());
			}
		} catch (Exception e) {
			log.error("保存元数据日志失败，err："+ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		
	}
	
	/**
	 * Builds an extension number: lower-cased, then prefixed with the developer id and "_" unless
	 * the developer is ISV_KINGDEE, the id is blank or the prefix is already there, then suffixed
	 * "_ext" and cut to 25 characters with the suffix kept. Example: developer "abc" and "Bill"
	 * give "abc_bill_ext". A 30-character result keeps its first 21 characters plus "_ext".
	 */
	public String autoExtendedNumber(String number) {
		String isv = ISVService.getISVInfo().getId();
		number = number.toLowerCase(Locale.ENGLISH);
		if(!ISV_KINGDEE.equalsIgnoreCase(isv) && StringUtils.isNotBlank(isv)){
			if(!number.startsWith(isv.toLowerCase()+"_")) {
				number = isv.toLowerCase()+"_"+number;
			}
		}
		number = number + FORM_EXT;
		//编码长度最大值（25）
		if(number.length()>25){
			int tag_len = FORM_EXT.length();
			number = number.substring(0,25-tag_len)+FORM_EXT;
		}
		return number;
	}
	
	/**
	 * Appends to a form number the count of existing designs under the master. Up to 25
	 * characters, the count is simply appended, so "abc_bill_ext" with count 2 becomes
	 * "abc_bill_ext2". Longer numbers are cut to 25 with the tag at the end, and a count shortens
	 * the cut to fit its digits: with tag "_ext" and count 3, the result is the first 20
	 * characters plus "_ext3".
	 */
	public String autoFormNumber(String formNumber, String tag, String formId , String masterId) {
		int formCounts = getExtFormCounts(formId, masterId);
		//编码长度最大值（25）
		if (formNumber.length() <= 25) {
			if (formCounts > 0) {
				formNumber = formNumber + formCounts;
			}
		} else {
			int tag_len = tag.length();
			formNumber = formNumber.substring(0, 25 - tag_len) + tag;
			if (formCounts > 0) {
				int i_len = String.valueOf(formCounts).length();
				formNumber = formNumber.substring(0, 25 - tag_len - i_len) + tag + formCounts;
			}
		}
		return formNumber;
	}
	
	/**
	 * Counts design rows whose FMASTERID is the master id, or the form id when the master id is
	 * blank, by summing the selected 1 of each row.
	 */
	public int getExtFormCounts (String formId, String masterId) {
		String sql = String.format("select 1 from %s where FMASTERID = ? ",  "T_META_FORMDESIGN");
		SqlParameter[] params = new SqlParameter[1];
		if(StringUtils.isBlank(masterId)) {
			params[0] = new SqlParameter(":FMASTERID", 12, formId);
		} else {
			params[0] = new SqlParameter(":FMASTERID", 12, masterId);
		}
		 return (int) DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                int isvcount = 0;
                while (rs.next()) {
                	isvcount += rs.getInt(1);
                }
                return isvcount;
            }
        });
	}
	
	/**
	 * Reads the model type from the page cache, or from bos_formmeta by the "id" parameter when
	 * nothing is cached yet. Any exception is logged and gives false.
	 */
	private boolean isPrintModel(){
		boolean isPrint = false;
		try {
			String modelType =(String)getPageCache().get(MODE_TYPE);
			if(StringUtils.isBlank(modelType)) {
				FormShowParameter showParameter = getView().getFormShowParameter();
				String id = (String) showParameter.getCustomParam("id");
				modelType = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_formmeta", "modeltype").
						getString("modeltype");
			}
			if("PrintModel".equals(modelType)){
				isPrint = true;
			}
		} catch (Exception e) {
			log.error("旧打印设计器判断是否是打印模型出现异常:",e);
		}
		return isPrint;
	}
	
	/**
	 * Compares each entity table's primary key in the metadata with the first primary-key column
	 * in the database; items without a TableName are skipped. The key is PkFieldName,
	 * EntryPkFieldName or SubEntryPkFieldName, in that order, or else is derived from the type.
	 * The route comes from the latest item with a dbRoute. It switches to "log" once a
	 * LogBillEntity appears and stays so for the later items.
	 */
	@SuppressWarnings("unchecked")
	private boolean validateEntryPrimaryKey(Map<String, Object> content) {
		if (content.isEmpty()) {return true;}
		Map<String, Object> formMeta = (Map<String, Object>) content.get(ENTITY_META);
		if (formMeta == null || formMeta.size() == 0) {return true;}
		List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get(ITEMS);
		if (items == null || items.size() == 0) {return true;}
		String routeKey = "";
		for (Map<String, Object> item : items) {
			Object dbRoute = item.get("dbRoute");
			if (dbRoute != null) {
				routeKey = (String) dbRoute;
			}
			String tableName = (String)item.get("TableName");
			if (StringUtils.isEmpty(tableName)) {continue;}
			String entryEntity = (String) item.get("Key");
			String primaryKey = "";
			String type = (String)item.get("_Type_");
			// 日志单据实体使用log路由
			if ("LogBillEntity".equals(type)) {
				routeKey = "log";
			}
			Object pkkFieldName = item.get("PkFieldName");
			Object entryPkFieldName = item.get("EntryPkFieldName");
			Object subEntryPkFieldName = item.get("SubEntryPkFieldName");
			if (pkkFieldName != null) {
				primaryKey = (String)pkkFieldName;
			} else if (entryPkFieldName != null) {
				primaryKey = (String)entryPkFieldName;
			} else if (subEntryPkFieldName != null) {
				primaryKey = (String)subEntryPkFieldName;
			} else {
				// Types that are empty or contain "Field" are plain fields without a table key.
				if (StringUtils.isEmpty(type) || type.contains("Field")) {continue;}
				// Example: an EntryEntity with no explicit key uses "FEntryId"; if its table's
				// database key is "FId", the save stops with the entry message.
				switch (type) {
					case "EntryEntity" :
					case  "TreeEntryEntity" :
						primaryKey = "FEntryId";
						break;
					case "EmbedSubEntryEntity" :
					case  "TreeSubEntryEntity" :
					case "SubEntryEntity" :
						primaryKey = "FDetailID";
						break;
					default :
						primaryKey = "FId";
				}
			}
			
			if (StringUtils.isEmpty(primaryKey)) {
				getView().showErrorNotification(String.format(ResManager.loadKDString("请填写%1$s的主键。", "FormDesignerPlugin_40", BOS_DESIGNER_PLUGIN, new Object[0]), new Object[] { entryEntity }));
				return false;
			}
			
			if (StringUtils.isEmpty(routeKey)) {
				getView().showErrorNotification(ResManager.loadKDString("本单的路由为空，请给本单所在应用指定数据库。", "FormDesignerPlugin_39", BOS_DESIGNER_PLUGIN, new Object[0]));
				return false;
			}
			
			// Tables for which the database reports no primary key are not compared.
			List<String> primaryFields = DB.getPrimaryKeys(DBRoute.of(routeKey), tableName);
			if (primaryFields == null ||primaryFields.size() == 0) {continue;}
			// 和元数据主键相异
			if (StringUtils.isNotEmpty(primaryKey)
					&& !primaryKey.equalsIgnoreCase(primaryFields.get(0))) {
				// 如果是表格
				if ("EntryEntity".equals(type) || "TreeEntryEntity".equals(type)
						|| "SubEntryEntity".equalsIgnoreCase(type)
						|| "TreeSubEntryEntity".equalsIgnoreCase(type)
						|| "EmbedSubEntryEntity".equalsIgnoreCase(type)) {
					getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，单据体%1$s中，表%2$s已存在主键%3$s，请勿修改。", "FormDesignerPlugin_37", BOS_DESIGNER_PLUGIN, new Object[0]), entryEntity,tableName,primaryFields.get(0)));
				} else {
					getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，主表%1$s中，已存在主键%2$s，请勿修改。", "FormDesignerPlugin_38", BOS_DESIGNER_PLUGIN, new Object[0]), tableName,primaryFields.get(0)));
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 保存字段映射关系到配置表
	 */
	private void saveFieldsMap(FormDesigner designer) {
		// Records reference relations in the field mapping entity "bos_devpn_field" after a save,
		// running the queued deletions first. For each field item with a RefField, the referenced
		// record is loaded. When no row of type R links it to this entity, a new R row is added
		// and saved; A rows seen along the way become R. The pending reference caches are cleared
		// at the end, and any exception is only logged.
		try {
			if (designer == null) {
				return;
			} 
			Map<String, Object> designerContent = designer.getContent();
			if (designerContent == null || designerContent.size() == 0) {
				return;
			}
			Object entityMetaObject = designerContent.get(ENTITY_META);
			if (entityMetaObject == null) {
				return;
			}
			Object items = ((Map<String, Object>) entityMetaObject).get(ITEMS);
			if (items == null) {
				return;
			}
			ArrayList<Map<String, Object>> itemsList = (ArrayList<Map<String, Object>>) items;
			MainEntityType type = EntityMetadataCache.getDataEntityType("bos_devpn_field");
			String entityNumber = (String) itemsList.get(0).get("Key");
			saveDeleteField2Db(entityNumber);
			MainEntityType entity = null;
			String entityId = "";
			// For devType "2", the entity is resolved from MasterId and its name is used;
			// otherwise the first item's Key is used.
			if ("2".equalsIgnoreCase((String)designerContent.get("devType"))) {
				String masterId = (String)((Map<String, Object>) entityMetaObject).get("MasterId");
				entity = EntityMetadataCache.getDataEntityTypeById(masterId);
				entityId = entity.getName();
 			} else {
 				entity = EntityMetadataCache.getDataEntityType(entityNumber);
				entityId = entityNumber;
			}
			
			for (int i = 0; i < itemsList.size(); i++) {
				Map<String, Object> item = itemsList.get(i);
				// 不属于任何字段类型的跳过
				if (!FieldsType.FIELD_TYPE_MAPPER.containsKey(item.get("_Type_"))) {continue;}
				Object refField = item.get("RefField");
				if (StringUtils.isBlank(refField)) {continue;}
				Map<String, Object> refFieldMap = (Map<String, Object>) SerializationUtils.fromJsonString((String)refField, Map.class);
				Object id = refFieldMap.get("Id");
				DynamicObject fieldData = BusinessDataReader.loadSingle(id, type);
				DynamicObjectCollection entryRows = fieldData.getDynamicObjectCollection("entryentity");
				boolean refContainCurrentEntity = false;
				String relationType = "R";
				for (DynamicObject row : entryRows) {
					Object entryentity = row.get("entityId");
					if (!(entryentity instanceof DynamicObject)) {continue;}
					relationType = (String)row.get("type");
					// relationType ends as the type of the last row scanned, or "R" when no row
					// has an entity; a row is added only when it is R.
					if (entityId.equalsIgnoreCase((String)((DynamicObject)entryentity).get(NUMBER)) && "R".equalsIgnoreCase(relationType)) {
						refContainCurrentEntity = true;
						break;
					} else if ("A".equalsIgnoreCase(relationType)) { 
						// 如果关联实体为A，表示引用，全部改为R
						row.set("type", "R");
					}
				}
				if (refContainCurrentEntity) {continue;}
				if ("R".equalsIgnoreCase(relationType)) {
					// The new row's seq is the row count before adding, so three existing rows
					// give seq 3.
					int startSeq = entryRows.size();
					long[] ids = ID.genLongIds(1);
					String fieldnumber = (String) item.get("Key");
					IDataEntityProperty property = (IDataEntityProperty) entity.getAllFields().get(fieldnumber);
					// A field missing from the entity stops the whole method, so later items and
					// the cache clearing are not reached.
					if (property == null) {
						log.info("FormDesignerPlugin.saveFieldsMap property is null, refFieldKey is {}", fieldnumber);
						return;
					}
					DynamicObject newRow = entryRows.addNew();
					newRow.set("type", "R");
					newRow.set("fieldkey", property.getName());
					newRow.set("entityid_id", entityId);
					newRow.set("fieldcaption", property.getDisplayName());
					newRow.set("seq", startSeq++);
					newRow.set("id", ids[0]);
					BusinessDataWriter.save(type, new DynamicObject[] { fieldData });
				} else {
					BusinessDataWriter.update(type, new DynamicObject[] { fieldData });
				}
			}
			getPageCache().remove("cacherefields");
			getPageCache().remove("deleterefieldids");
			getPageCache().remove("deletefiledkey");
		} catch (Exception e) {
			log.error("EntityDesignerPlugin.saveFieldsMap throw excption : {}", e.getMessage());
		}
	}
	
	/**
	 * Caches RefField values just set in the designer, keyed by their Id. When the page cache
	 * names a previous "refEntityFieldKey", that field's mapping rows for this entity are queued
	 * for deletion first.
	 */
	private void cacheRefField(List<Map<String, Object>> cacheProperty) {
		for (int i =0; i < cacheProperty.size(); i++) {
			Map<String, Object> prop = cacheProperty.get(i);
			if ("RefField".equalsIgnoreCase((String)prop.get(PROPERTY_NAME))) {
				// 处理之前缓存的被引用字段
				String refEntityFieldKey = (String)getPageCache().get("refEntityFieldKey");
				if (StringUtils.isNotBlank(refEntityFieldKey)) {
					FormDesigner designer = (FormDesigner) this.getView().getControl(FORM_DESIGNER);
					Map<String, Object> designerContent = designer.getContent();
					if (designerContent != null && designerContent.size() > 0) {
						Object entityMetaObject = designerContent.get(ENTITY_META);
						if (entityMetaObject instanceof Map) {
							String entityNumber = (String) ((Map<?, ?>) entityMetaObject).get("Key");
							if (StringUtils.isNotBlank(entityNumber)) {
								SqlBuilder sql = new SqlBuilder();
								sql.append("select fid from t_meta_fieldsentry").appendIn("where fentityid",new Object[] { entityNumber })
								.append(" and ffieldkey = ?",new kd.bos.db.SqlParameter(":ffieldkey", 12, refEntityFieldKey));
								final Set<Object> fieldsIds = DB.query(DBRoute.meta, sql, (rs) -> {
									Set<Object> fids = new HashSet<>(10);
									while (rs.next()) {
										fids.add(rs.getObject("fid"));
									}
									return fids;
								});
								if (fieldsIds.size() > 0) {
									addFieldId2DeleteFieldCache(fieldsIds);
								}
							}
						}
					}
				}
				String refFieldValue = (String)prop.get("value");
				Map<String, Object> refFieldMap = (Map<String, Object>) SerializationUtils.fromJsonString(refFieldValue, Map.class);
				long fieldId = (long) refFieldMap.get("Id");
				addFieldId2CacheRefFieldCache(fieldId,refFieldMap);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void addFieldId2CacheRefFieldCache(long fieldId, Map<String, Object> refFieldMap) {
		String cacheRefFields = (String) getPageCache().get("cacherefields");
		Map<String, Map<String, Object>> cacheRefFieldMap = null; 
		if (StringUtils.isBlank(cacheRefFields)) {
			cacheRefFieldMap = new HashMap<>();
		} else {
			cacheRefFieldMap  = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(cacheRefFields, Map.class);
		}
		cacheRefFieldMap.put(Long.toString(fieldId), refFieldMap);
		getPageCache().put("cacherefields", SerializationUtils.toJsonString(cacheRefFieldMap));
	}
	
	/**
	 * Clears an item's RefField. A reference still present in "cacherefields" was set only in this
	 * session, so it is just dropped from that cache. Otherwise its id is queued in
	 * "deleterefieldids" for saveDeleteField2Db. The designer property is cleared in both cases.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void deleteRefField(PropertyEvent e) {
		boolean deleteRefFieldFromDb = true;
		long deleteFieldId = 0L; 
		String cacheRefFields = (String) getPageCache().get("cacherefields");
		if (StringUtils.isNotBlank(cacheRefFields)) {
			Map<String, Map<String, Object>> cacheRefFieldMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(cacheRefFields, Map.class);
			String refFieldValue = (String) e.getParam().get("RefField");
			if (StringUtils.isNotBlank(refFieldValue)) {
				Map<String, Object> refFieldMap = (Map<String, Object>) SerializationUtils.fromJsonString(refFieldValue, Map.class);
				if (refFieldMap != null && refFieldMap.size() > 0) {
					deleteFieldId = (long) refFieldMap.get("Id");
					if (cacheRefFieldMap.containsKey(Long.toString(deleteFieldId))) {
						deleteRefFieldFromDb = false;
						cacheRefFieldMap.remove(Long.toString(deleteFieldId));
						getPageCache().put("cacherefields", SerializationUtils.toJsonString(cacheRefFieldMap));
					} 
				}
			}
		}
		// 清空RefField属性
		Map<String, Object> propMap = new HashMap<>();
		propMap.put("itemId", e.getItemId());
		propMap.put("metaType", e.getMetaType());
		propMap.put(PROPERTY_NAME, "RefField");
		propMap.put("value", "");
		FormDesigner designer = (FormDesigner) getView().getControl(getDesignerKey());
		designer.setProperty(propMap);
		
		// 缓存中没有时，记录待删除的id
		if (deleteRefFieldFromDb) {
			Object refFieldObject = e.getParam().get("RefField");
			if (refFieldObject instanceof String && StringUtils.isNotBlank(refFieldObject) && !"\"\"".equals(refFieldObject)) {
				Map<String, Object> refFieldMap = (Map<String, Object>) SerializationUtils.fromJsonString((String)refFieldObject, Map.class);
				if (refFieldMap != null && refFieldMap.size() > 0) {
					deleteFieldId = (long) refFieldMap.get("Id");
				}
			}
			Set<Object> deleteFields = new HashSet<>();
			deleteFields.add(deleteFieldId);
			addFieldId2DeleteFieldCache(deleteFields);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void addFieldId2DeleteFieldCache(Set<Object> deleteFieldId) {
		String deleteRefFieldStr = (String) getPageCache().get("deleterefieldids");
		Set<Object> deleteIdsCache = null;
		if (StringUtils.isBlank(deleteRefFieldStr)) {
			deleteIdsCache = new HashSet<>();
		} else {
			deleteIdsCache = (Set<Object>) SerializationUtils.fromJsonString(deleteRefFieldStr, Set.class);
		}
		
		deleteIdsCache.addAll(deleteFieldId);
		getPageCache().put("deleterefieldids", SerializationUtils.toJsonString(deleteIdsCache));
	}
	
	@SuppressWarnings("unchecked")
	private void saveDeleteField2Db(String entityNumber) {
		if (StringUtils.isNotBlank(entityNumber)) {
			String deleteRefFieldStr = (String) getPageCache().get("deleterefieldids");

			if (StringUtils.isNotBlank(deleteRefFieldStr)) {
				List<Object> fids = new ArrayList<>();
				Set<Object> deleteIdsCache = (Set<Object>)SerializationUtils.fromJsonString(deleteRefFieldStr, Set.class);
				for (Object id : deleteIdsCache) {
					if (id instanceof String) {
						fids.add(Long.valueOf((String)id));
					} else {
						fids.add(id);
					}
				}
				if (fids.size() > 0) {
					SqlBuilder sql = new SqlBuilder();
					sql.append("delete from t_meta_fieldsentry " ).appendIn("where fid",fids)
					.appendIn(" and fentityid", new Object[] { entityNumber }).append(" and ftype= 'R'");
					DB.execute(DBRoute.meta, sql);
				}
			}
			
			// 删除普通字段
			String deleteFieldStr = (String) getPageCache().get("deletefiledkey");
			if (StringUtils.isNotBlank(deleteFieldStr)) {
				List<Object> fieldsNumbers = new ArrayList<>();
				Set<Object> cacheDeletField = (Set<Object>)SerializationUtils.fromJsonString(deleteFieldStr, Set.class);
				for (Object fieldNum : cacheDeletField) {
					if (fieldNum instanceof String) {
						fieldsNumbers.add(fieldNum);
					}
				}
				if (fieldsNumbers.size() > 0) {
					SqlBuilder sql = new SqlBuilder();
					sql.append("delete from t_meta_fieldsentry ").appendIn("where fentityid", new Object[] { entityNumber }).appendIn("and ffieldkey", fieldsNumbers);
					DB.execute(DBRoute.meta, sql);
				}
			}
		}
	}
	
}
