package kd.bos.designer.dao;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.metadata.MetaBuildContext;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.report.ReportFilterAp;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DesignerData {

    private String localeId = "zh_CN";

	public FormMetadata createBlankMetadata(Map<String, Object> parameters) {

		String modelType = (String) parameters.get("modelType");
		String key = (String) parameters.get("id");
		Object objName = parameters.get("name");
		LocaleString name = null;
		// The name may arrive as a LocaleString, as an OrmLocaleValue (copied locale by locale),
		// or as a plain String stored under localeId. Any other type fails the String cast.
		if (objName instanceof LocaleString) {
			name = (LocaleString) objName;
		} else if (objName instanceof OrmLocaleValue) {
			Map<String, String> localNameMap = new HashMap<>(16);
			for (String loId : ((OrmLocaleValue) objName).keySet()) {
				localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
			}
			name = LocaleString.fromMap(localNameMap);
		} else {
			name = new LocaleString(localeId, (String) objName);
		}
		String parentId = (String) parameters.get("parentId");
		Object layoutObj = parameters.get("islayout");
		String bizappid = (String) parameters.get("bizappid");
		String devType = (String) parameters.get("devType");
		// A blank devType defaults to "0"; only "2" is treated as an extension below.
		devType = StringUtils.isBlank(devType) ? "0" : devType;
		boolean isExt = "2".equals(devType);

		boolean isLayout = false;
		if (layoutObj != null) {
			// The islayout value must be a Boolean when present, or the cast throws.
			isLayout = (boolean) layoutObj;
		}

		FormMetadata formMeta;
		//有些类型有默认的父类，需要自动加上父类
		if (StringUtils.isBlank(parentId)) {
			// These model types get a fixed default parent when none is given. A mobile list is
			// also forced to be a non-layout form.
			if ("MobileListModel".equals(modelType)) {
				parentId = "766c473d000001ac";
				isLayout = false;
			} else if ("ReportFormModel".equals(modelType)) {
				parentId = "1b760aa100003bac";
			}
		}
		IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
		if (StringUtils.isBlank(parentId)) {
			formMeta = (FormMetadata) template.getFormMetadata();
		} else {
			// An extension form starts from the parent's base metadata; any other devType starts
			// from its runtime metadata.
			if (isExt) {
				formMeta = (FormMetadata) MetadataDao.readBaseMeta(parentId, MetaCategory.Form);
			} else {
				formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(parentId, MetaCategory.Form);
			}
			// The copy gets a fresh id so that it never overwrites the parent it was read from.
			// The inheritPath read next is still the parent's own path.
			formMeta.setId(DBServiceHelper.genStringId());
			String inheritPath = formMeta.getInheritPath();
			formMeta.setModelType(modelType);
			formMeta.setParentId(parentId);
			// 换成扩展资料时引用基础资料
			if ("2".equals(devType)
					&& !"2".equals(formMeta.getDevType())) {
				formMeta.setMasterId(parentId);
			}

			formMeta.setDevType(devType);
			if (!StringUtils.isEmpty(parentId)) {
				// The parent is appended to the inherited chain. For example, path "A" with parent
				// "B" gives "A,B", and a blank path gives "B".
				if (StringUtils.isBlank(inheritPath))
					inheritPath = parentId;
				else
					inheritPath = inheritPath + ',' + parentId;
				formMeta.setInheritPath(inheritPath);
				setInheritFlag(formMeta.getItems());
			}
		}
		// Non-extension reports default to column filter and sort on the list and to required
		// input on the filter.
		if ("ReportFormModel".equals(modelType)
				&& !StringUtils.equals(formMeta.getDevType(), "2")) {
			List<ControlAp<?>> controlApList = formMeta.getItems();
			for (ControlAp ap : controlApList) {
				if (ap instanceof ReportListAp) {
					((ReportListAp) ap).setColFilter(true);
					((ReportListAp) ap).setColSort(true);
				}
				if (ap instanceof ReportFilterAp) {
					((ReportFilterAp) ap).setFilterMustInput(true);
				}
			}
		}

		if (StringUtils.isNotBlank(parameters.get("srcBizObjId"))) {
			formMeta.setSrcBizObjId(parameters.get("srcBizObjId").toString());
		}
		formMeta.setKey(key);
		formMeta.setName(name);

		EntityMetadata entityMeta;
		String entityId = (String) parameters.get("entityId");
		if (StringUtils.isNotBlank(entityId)) {
			// A layout always reads the runtime entity, even for an extension.
			if (isLayout){
				entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
			}
			else {
				if (isExt) {
					entityMeta = (EntityMetadata) MetadataDao.readBaseMeta(entityId, MetaCategory.Entity);
				} else {
					entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
				}
			}
			if ("QueryListModel".equals(modelType)) {
				QueryEntity queryEntity = (QueryEntity) entityMeta.getRootEntity();
				// 实体克隆，设置实体名称
				if (parameters.get("entityName") != null)
					queryEntity.setEntityName((String) parameters.get("entityName"));
			}
		} else {
			// With a parent but no entityId, the parent form's entity is reused and given the new
			// form's id, so form and entity share one id.
			if (StringUtils.isNotBlank(parentId)) {
				if (isLayout) {
					entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
							MetaCategory.Entity);
				} else {
					if (isExt) {
						entityMeta = (EntityMetadata) MetadataDao.readBaseMeta(formMeta.getEntityId(),
								MetaCategory.Entity);
					} else {
						entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
								MetaCategory.Entity);
					}
				}
				entityMeta.setParentId(parentId);
				entityMeta.setId(formMeta.getId());
				entityMeta.setModelType(modelType);
				entityMeta.getRootEntity().setTemplate(false);
				// For non-extension bills, the default page settings and the list-open layouts
				// copied from the parent are cleared.
				if (entityMeta.getRootEntity() instanceof BillEntity && !isExt) {
					((BillEntity) entityMeta.getRootEntity()).setDefaultPageSetting(
							"{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
					FormMetadata listMeta = ((BillFormAp) formMeta.getRootAp()).getListMeta();
					if (listMeta != null)
						listMeta.getRootAp().setListOpenLayoutBill(null);
					FormMetadata mobListMeta = ((BillFormAp) formMeta.getRootAp()).getMobListMeta();
					if (mobListMeta != null)
						mobListMeta.getRootAp().setListOpenLayoutBill(null);
				}
				setInheritFlag(entityMeta.getItems());
				entityId = formMeta.getId();
				String mobListEntityId = (String) parameters.get("mobListEntityId");
				if (StringUtils.isNotBlank(mobListEntityId)) {
					BillListAp billListAp = (BillListAp) formMeta.getItem("1DRUs1sCNW");
					if (billListAp != null) {
						billListAp.setEntityId(mobListEntityId);
					}
				}
			} else {
				entityMeta = (EntityMetadata) template.getEntityMetadata();
				entityId = formMeta.getId();
				entityMeta.setId(entityId);
			}
		}
		DynamicObject bizappObj = null;
		// The bizapp is loaded only when an id is given. A non-layout form then throws below if it
		// is missing.
		if (StringUtils.isNotBlank(bizappid)) {
			bizappObj = BusinessDataServiceHelper.loadSingle(bizappid,
					"bos_devportal_bizapp", "industry,dbroute");
		}

		// Layouts keep the key and name of the entity they sit on. Only a new entity is renamed
		// and takes the dbroute of its bizapp.
		if (!isLayout) {
			entityMeta.setKey(key);
			entityMeta.setName(name);
			entityMeta.getRootEntity().setKey(key);
			if (bizappObj == null) {
				throw new KDException(BosErrorCode.bOS, String.format("Error:%s", ResManager
						.loadKDString("bizappid为空。", "DesignerData_0", "bos-designer-plugin")));
			}
			String dbRoute = bizappObj.getString("dbroute");
			entityMeta.getRootEntity().setdbRoute(dbRoute);
		}

		formMeta.setBizappId(bizappid);
		entityMeta.setBizappId(bizappid);
		// A missing forceGen means false; a present value must be a Boolean.
		Boolean forceGen = parameters.get("forceGen") == null ? Boolean.FALSE : (Boolean) parameters.get("forceGen");
		// Templates are generated for new non-layout, non-extension forms, or whenever forceGen is
		// set.
		if ((!isLayout && !isExt) || forceGen) {
			DynamicComponentAssemble.genNewBillTemplate(formMeta, entityMeta, modelType, parentId);
			DynamicComponentAssemble.genNewBaseTemplate(formMeta, entityMeta, modelType, parentId);
		}

		formMeta.bindEntityMetadata(entityMeta);
		formMeta.setEntityId(entityId);
		createMetaBuildContext(formMeta);
		// ISV，环境标示的设置逻辑
		String currentIsv = ISVService.getISVInfo().getId();
		// Creation fails when no ISV is registered. Otherwise form and entity carry the same ISV
		// and env region.
		if (StringUtils.isBlank(currentIsv)) {
			throw new KDException(BosErrorCode.bOS, ResManager
					.loadKDString("当前数据中心未注册开发商，请使用超级管理员账号登录并注册开发商。", "DesignerData_1", "bos-designer-plugin"));
		}
		entityMeta.setIsv(currentIsv);
		formMeta.setIsv(currentIsv);
		String envRegion = DevportalCommonUtil.genEnvRegion();
		formMeta.setEnvRegion(envRegion);
		entityMeta.setEnvRegion(envRegion);
		changeHiddenToInvisible(parentId, formMeta);

		// Only the presence of the key matters, so a value of false still enables the limits.
		if (parameters.get("enableGlobalExtLimits") != null) {
			entityMeta.setEnableGlobalExtLimits(Boolean.TRUE);
			formMeta.setEnableGlobalExtLimits(Boolean.TRUE);
		}
		if (parameters.get("subSysId") != null) {
			// subSysId must be an Integer.
			entityMeta.setSubSysId((Integer) parameters.get("subSysId"));
			formMeta.setSubSysId((Integer) parameters.get("subSysId"));
		}

		return formMeta;
	}

	public Map<String, Object> createBlankModel(Map<String, Object> parameters) {
		// isCopy accepts a Boolean or its text form. A missing value parses as false and creates a
		// blank model.
		boolean isCopy = parameters.get("isCopy") instanceof Boolean ? (boolean) parameters.get("isCopy")
				: Boolean.parseBoolean(String.valueOf(parameters.get("isCopy")));
		if (isCopy) {
			return copyMeta(parameters);
		}
		FormMetadata formMeta = createBlankMetadata(parameters);
		initializeJsPlugin(formMeta);
		Map<String, Object> rtnMap = formMeta.buildDesignMeta(this.localeId);
		return rtnMap;
	}

	private void initializeJsPlugin(FormMetadata formMetadata) {
		// The JS plugin is initialised only when the first item is the FormAp; an empty item list
		// is skipped.
		if (formMetadata.getItems().size() > 0 && formMetadata.getItems().get(0) instanceof FormAp) {
			FormAp rootAp = (FormAp) formMetadata.getItems().get(0);
			rootAp.initializeJsPlugin();
		}
	}

	private void createMetaBuildContext(FormMetadata formMeta) {
		MetaBuildContext context = new MetaBuildContext();
		context.setNewPage(true);
		formMeta.setBuildContext(context);
	}

	/**
	 * Unlike createBlankMetadata, this starts from a default layout, reads the entity with
	 * readMeta regardless of devType, generates no templates, and sets ISV and env region on the
	 * form only.
	 */
	public Map<String, Object> createOriginalLayout(Map<String, Object> parameters) {

		String modelType = (String) parameters.get("modelType");
		String key = (String) parameters.get("id");
		Object objName = parameters.get("name");
		boolean isRuntime = Boolean.parseBoolean(String.valueOf(parameters.get("isRuntime")));
		LocaleString name = null;
		if (objName instanceof LocaleString) {
			name = (LocaleString) objName;
		} else if (objName instanceof OrmLocaleValue) {
			Map<String, String> localNameMap = new HashMap<>(16);
			for (String loId : ((OrmLocaleValue) objName).keySet()) {
				localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
			}
			name = LocaleString.fromMap(localNameMap);
		} else {
			name = new LocaleString(localeId, (String) objName);
		}
		String parentId = (String) parameters.get("parentId");
		Object layoutObj = parameters.get("islayout");
		String bizappid = (String) parameters.get("bizappid");
		String devType = (String) parameters.get("devType");
		devType = StringUtils.isBlank(devType) ? "0" : devType;

		boolean isLayout = false;
		// A default layout is looked up only for PC layouts with no parent. Mobile model types
		// clear isPc.
		boolean isPc = true;
		if (layoutObj != null) {
			isLayout = (boolean) layoutObj;
		}

		FormMetadata formMeta;
		//有些类型有默认的父类，需要自动加上父类
		if (StringUtils.isBlank(parentId)) {
			if ("MobileListModel".equals(modelType)) {
				parentId = "766c473d000001ac";
				isLayout = false;
				isPc = false;
			} else if ("ReportFormModel".equals(modelType)) {
				parentId = "1b760aa100003bac";
			} else if ("MobileFormModel".equals(modelType) || "MobileBillFormModel".equals(modelType)) {
				isPc = false;
			}
		}
		String entityId = (String) parameters.get("entityId");
		IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
		formMeta = null;
		if (StringUtils.isBlank(parentId)) {
			if (isLayout && isPc) {
				formMeta = (FormMetadata) MetadataDao.readDefaultLayout(entityId, isRuntime);
			}
			// If no default layout exists, the template form is used.
			if (formMeta == null) {
				formMeta = template.getFormMetadata();
			} else {
				// The found default layout becomes the parent. Its id is moved into parentId and
				// appended to the inherit path, then replaced by a new id.
				String id = DBServiceHelper.genStringId();
				formMeta.setParentId(formMeta.getId());
				formMeta.setInheritPath(formMeta.getInheritPath() + "," + formMeta.getId());
				formMeta.setId(id);
				formMeta.setModelType(modelType);
				formMeta.setDevType(devType);
			}

		} else {
			formMeta = (FormMetadata) MetadataDao.readDefaultLayout(parentId, isRuntime);
			formMeta.setId(DBServiceHelper.genStringId());
			String inheritPath = formMeta.getInheritPath();
			formMeta.setModelType(modelType);
			formMeta.setParentId(parentId);
			// 换成扩展资料时引用基础资料
			if ("2".equals(devType)
					&& !"2".equals(formMeta.getDevType())) {
				formMeta.setMasterId(parentId);
			}
			formMeta.setDevType(devType);
			if (!StringUtils.isEmpty(parentId)) {
				if (StringUtils.isBlank(inheritPath))
					inheritPath = parentId;
				else
					inheritPath = inheritPath + ',' + parentId;
				formMeta.setInheritPath(inheritPath);
				setInheritFlag(formMeta.getItems());
			}

		}
		formMeta.setKey(key);
		formMeta.setName(new LocaleString(localeId, name));
		initializeJsPlugin(formMeta);
		EntityMetadata entityMeta;
		if (StringUtils.isNotBlank(entityId)) {

			if (isLayout) {
				entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
			} else {
				entityMeta = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
			}

		} else {
			if (StringUtils.isNotBlank(parentId)) {
				if (isLayout) {
					entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
				} else {
					entityMeta = (EntityMetadata) MetadataDao.readMeta(formMeta.getEntityId(), MetaCategory.Entity);
				}
				entityMeta.setParentId(parentId);
				entityMeta.setId(formMeta.getId());
				entityMeta.setModelType(modelType);
				entityMeta.getRootEntity().setTemplate(false);

				setInheritFlag(entityMeta.getItems());
				entityId = formMeta.getId();
				String mobListEntityId = (String) parameters.get("mobListEntityId");
				if (StringUtils.isNotBlank(mobListEntityId)) {
					BillListAp billListAp = (BillListAp) formMeta.getItem("1DRUs1sCNW");
					if (billListAp != null) {
						billListAp.setEntityId(mobListEntityId);
					}
				}
			} else {
				entityMeta = (EntityMetadata) template.getEntityMetadata();
				entityId = formMeta.getId();
				entityMeta.setId(entityId);
			}
		}
		if (!isLayout) {
			entityMeta.setKey(key);
			entityMeta.setName(new LocaleString(localeId, name));
			entityMeta.getRootEntity().setKey(key);

			// A non-layout form needs a bizappid here too, because its dbroute comes from the
			// bizapp.
			if (StringUtils.isNotBlank(bizappid)) {
				DynamicObject bizapp = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp", "dbroute");
				String dbRoute = bizapp.getString("dbroute");
				entityMeta.getRootEntity().setdbRoute(dbRoute);
			} else {
				throw new KDException(BosErrorCode.bOS, String.format("Error:%s", ResManager
						.loadKDString("bizappid为空。", "DesignerData_0", "bos-designer-plugin")));
			}
		}
		if (StringUtils.isNotBlank(parameters.get("srcBizObjId"))) {
			formMeta.setSrcBizObjId(parameters.get("srcBizObjId").toString());
		}
		createMetaBuildContext(formMeta);

		formMeta.setBizappId(bizappid);
		entityMeta.setBizappId(bizappid);
		formMeta.bindEntityMetadata(entityMeta);
		formMeta.setEntityId(entityId);
		// ISV，环境标示的设置逻辑
		String currentIsv = ISVService.getISVInfo().getId();
		if (StringUtils.isBlank(currentIsv)) {
			throw new KDException(BosErrorCode.bOS, ResManager
					.loadKDString("当前数据中心未注册开发商，请使用超级管理员账号登录并注册开发商。", "DesignerData_1", "bos-designer-plugin"));
		}
		formMeta.setIsv(currentIsv);
		formMeta.setEnvRegion(DevportalCommonUtil.genEnvRegion());
		Map<String, Object> rtnMap = formMeta.buildDesignMeta(this.localeId);

		return rtnMap;
	}

	private void checkMetaMapping(FormMetadata formMetadata, EntityMetadata entityMetadata){
        if (formMetadata.getModelType()=="BaseFormModel"
        		|| formMetadata.getModelType()=="BillFormModel"
				|| formMetadata.getModelType()=="MobileBillFormModel") {
        	// Setting the system property ide.formdesigner.metamappingcheck.ignore to true skips
        	// the mapping check.
        	if (Boolean.getBoolean("ide.formdesigner.metamappingcheck.ignore"))
        		return;
			// Walks up the parent ids until an Entity is found. It returns null for a null item, a
			// blank parent id or an id not present in the metadata.
			BiFunction<EntityItem, EntityMetadata, Entity> getParentEntryFunc = (it, meta) ->{
				if(it==null){
					return null;
				}
				String parentId = it.getParentId();
				Entity parent = null;
				while (StringUtils.isNotBlank(parentId) && parent==null) {
					EntityItem p = meta.getItemById(parentId);
					if(p instanceof Entity) {
						parent = (Entity)p;
						break;
					}
					if (p == null)
						break;
					parentId = p.getParentId();
				}
				return parent;
			};

			validateEntityItemMapping((Entity)entityMetadata.getRootEntity(), entityMetadata, getParentEntryFunc);
			validateControlMapping((ContainerAp)formMetadata.getRootAp(), entityMetadata.getRootEntity().getKey(), formMetadata, entityMetadata, getParentEntryFunc);
        }
    }

	/**
	 * 校验子单据体对应的父单据体是否添加，否则影响数据的正常录入
     */
    private void checkParentEntryAp(FormMetadata formMetadata, EntityMetadata entityMetadata){
		for (Entity it:entityMetadata.getEntitys()) {
			if (it instanceof SubEntryEntity) {
			}

		}

		// Sub-entry controls are grouped under the key of their parent entry. Every entry control
		// is also grouped under its own entry key.
		Map<String/*entryKey*/, List<EntryAp>/*SubEntries*/> subEntryMap = new HashMap<>();
		Map<String/*entryKey*/, List<EntryAp>> allEntryApMap = new HashMap<>(10);
		for (ControlAp ctl:formMetadata.getItems()) {
			if (ctl instanceof EntryAp) {
				EntryAp entryAp = (EntryAp) ctl;
				// Controls whose entry id is not in the entity metadata are ignored, as are
				// sub-entries whose parent entry cannot be found.
				EntryEntity entry = (EntryEntity) entityMetadata.getEntryById(entryAp.getEntryId());
				if (entry != null) {
					List<EntryAp> entryApList = allEntryApMap.get(entry.getKey());
					if (entryApList == null) {
						entryApList = new ArrayList<>(2);
						allEntryApMap.put(entry.getKey(), entryApList);
					}
					entryApList.add((EntryAp) ctl);
					if (entry instanceof SubEntryEntity) {
						String parentEntityId = ((SubEntryEntity) entry).getParentId();
						EntryEntity entity = (EntryEntity) entityMetadata.getEntryById(parentEntityId);
						if (entity != null) {
							List<EntryAp> subList = subEntryMap.get(entity.getKey());
							if (subList == null) {
								subList = new ArrayList<>();
								subEntryMap.put(entity.getKey(), subList);
							}
							subList.add(entryAp);
						}
					}
				}
			}
		}

		for (Map.Entry<String, List<EntryAp>> ent:subEntryMap.entrySet()) {
			String parentEntryKey=ent.getKey();
			// A parent entry with at least one control satisfies all its sub-entries. Otherwise
			// each sub-entry control gets its own build error.
			if(allEntryApMap.get(parentEntryKey)!=null)
				continue;
 			for (EntryAp subAp : ent.getValue()) {
 				addBuildError(1, subAp.getName().getLocaleValue(), MessageFormat.format(ResManager.loadKDString("请添加子单据体{0}对应的父单据体，以确保数据的正常录入及展示。","DesignerData_83", "bos-designer-plugin"
 				), subAp.getName().getLocaleValue()),entityMetadata);
			}
		}

	}

}
