/*
 * Helpers for the extension designer plugins. They build the modal preview form, gate publishing
 * on the extension's stored status and perform the publish. Publishing switches to test mode,
 * saves the form metadata (and the entity metadata when it shares the form's id), restores the
 * mode and marks the row published. Both status writers end by dropping cached bos_bizextmeta
 * entries for the id. The remaining helpers rebuild an extension bill's design metadata from its
 * parent form, without saving it, and check a permission item for the current user.
 */
package kd.bos.designer.bizobjext;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.extensible.BizObjExtMeta;
import kd.bos.metadata.extensible.BizObjExtPreviewService;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 页面工具类
 */
public class DesignerDataUtil {

    private static final Log LOG = LogFactory.getLog(DesignerDataUtil.class);

    /**
     * 创建测试表单页
     *
     * @param id
     * @param showType
     * @param previewLang
     * @return
     */
    public static FormShowParameter createTestViewShowParameter(String id, String showType, String previewLang) {
        // The record is read before the runtime metadata is rebuilt; only its model type is used
        // below.
        BizObjExtMeta bizObjExtMeta = (BizObjExtMeta) BusinessDataReader.read(id, OrmUtils.getDataEntityType(BizObjExtMeta.class), false);
        //更新运行时元数据
        BizObjExtPreviewService.buildTestRuntimeMeta(id);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_bizextpreview");
        // The preview form receives these custom params; showType also decides below whether a
        // title is shown.
        formShowParameter.setCustomParam("designer", showType);
        formShowParameter.setCustomParam("id", id);
        formShowParameter.setCustomParam("modelType", bizObjExtMeta.getModelType());
        formShowParameter.setCustomParam("preview_lang", previewLang);

        //使用模式窗口方式打开
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        //移动、移动列表的页面，去掉标题
        if ("MobListMeta".equals(showType) || "MobMeta".equals(showType)) {
            // Mobile and mobile-list previews open without a title.
            formShowParameter.setShowTitle(false);
        }
        return formShowParameter;
    }

    /**
     * 创建发布对话框，等确认发布后，再继续执行发布的操作。
     *
     * @param formPlugin
     * @param id
     * @param callBackId
     */
    public static void createDeployShowParameter(AbstractFormPlugin formPlugin, String id, String callBackId) {
        BizObjExtMeta meta = (BizObjExtMeta) BusinessDataReader.read(id, OrmUtils.getDataEntityType(BizObjExtMeta.class), false);
        // Status "3" is what updatePublishStatus writes, so a published extension is refused; "0"
        // or "1" must first pass simulation testing. Only "2" opens the confirmation dialog, and
        // any other value is reported as unknown.
        if (meta.getStatus().equals("3")) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("本次修改已发布，无需再次发布。", "DesignerDataUtil_0", "bos-designer-plugin"));
        } else if (meta.getStatus().equals("1") || meta.getStatus().equals("0")) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("请先完成模拟测试，再执行发布。", "DesignerDataUtil_1", "bos-designer-plugin"));
        } else if (meta.getStatus().equals("2")) {
            //增加是否确定发布
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bos_bizobjext_publishtip");

            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Closing the dialog is delivered to formPlugin under callBackId; this method does not
            // publish anything itself.
            formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, callBackId));

            formPlugin.getView().showForm(formShowParameter);
        } else {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("轻扩展数据未知状态。", "DesignerDataUtil_2", "bos-designer-plugin"));
        }
    }


    /**
     * 执行对象的发布操作。
     * 但在执行前，要切换发布模式再做发布。
     * @param id
     * @return
     */
    public static Map<String, Object> extDeploy(String id) {
        //切换到发布的模式
        BizObjExtPreviewService.startTestMode(id);
        //保存元数据
        Map<String, Object> result;
        try {
            //读取表单元数据定义，利用发布模式刷新。
            BizObjExtMeta bizObjExtMeta = (BizObjExtMeta) BusinessDataReader.read(id, OrmUtils.getDataEntityType(BizObjExtMeta.class), false);
            MetadataReader metadataReader = new MetadataReader();
            // startTestMode must run before this read so the metadata is refreshed in publish mode.
            // endTestMode below restores the simulation mode. If the read or save throws,
            // updatePublishStatus is skipped.
            FormMetadata formMetadata = (FormMetadata) metadataReader.readMeta(id, OrmUtils.getDataEntityType(DesignFormMeta.class), true);
            // The writer takes the extension's model type, not a type from the form metadata.
            MetadataWriter metadataWriter = new MetadataWriter(bizObjExtMeta.getModelType());
            //表单与实体同ID时，同时保存实体的元数据
            if (formMetadata.getId().equals(formMetadata.getEntityId())) {
                EntityMetadata entityMetadata = (EntityMetadata) metadataReader.readMeta(id, OrmUtils.getDataEntityType(DesignEntityMeta.class), true);
                result = metadataWriter.save(new AbstractMetadata[]{formMetadata, entityMetadata});
            } else {
                result = metadataWriter.save(new AbstractMetadata[]{formMetadata});
            }
        } finally {
            //恢复模拟模式
            BizObjExtPreviewService.endTestMode();
        }
        //更新基本表上的发布状态
        updatePublishStatus(id);
        return result;
    }

    /**
     * 发布动作中，才生效的代码
     *
     * @param id
     */
    static void updatePublishStatus(String id) {
        // The status and published flag are set together, along with the modify date and current
        // user; the cache is cleared only after the update executes.
        String sql = "update t_meta_bizobj_ext set fstatus = '3',fispublished = '1', fmodifydate = ? ,fmodifier = ?   where fid = ? ";
        DB.execute(DBRoute.meta,
                sql,
                new Object[]{new Date(), RequestContext.get().getCurrUserId(), id});
        //清除缓存
        clearBizExtCache(id);
    }

    /**
     * Any status value is written as given, with no check against the values
     * createDeployShowParameter expects.
     */
    static void updateStatus(String id, String status) {
        String sql = "update t_meta_bizobj_ext set fstatus =  ?  ,fmodifydate = ? ,fmodifier = ? where fid = ? ";
        DB.execute(DBRoute.meta,
                sql,
                new Object[]{status, new Date(), RequestContext.get().getCurrUserId(), id});
        //清除缓存
        clearBizExtCache(id);
    }

    /**
     * Filter-based cache entries are removed first, then the entry keyed by this id, wrapped as a
     * one-element key array.
     */
    public static void clearBizExtCache(Object id) {
        IDataEntityType type = EntityMetadataCache.getDataEntityType("bos_bizextmeta");
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
        cacheManager.removeByFilterDt();
        cacheManager.removeByPrimaryKey(new Object[]{id});
    }

    /**
     * 用于重置扩展页面元数据
     *
     * @param billId
     * @return
     */
    public static List<AbstractDesignMeta> rollbackExtBillMetadataToBegin(String billId) {
        // The parent is found through the extension form's parent id; the entity is later read the
        // same way.
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(billId, MetaCategory.Form);
        FormMetadata form = (FormMetadata) MetadataDao.readMeta(formMetadata.getParentId(), MetaCategory.Form);
        // 字段
        formMetadata.getItems().removeIf(o -> !(o instanceof BillFormAp));
        form.getItems().removeIf(o -> o instanceof BillFormAp);
        formMetadata.getItems().addAll(form.getItems());
        // The same merge runs on the root's children, after which the list, mobile and mobile-list
        // metas are copied from the parent root.
        formMetadata.getRootAp().getItems().removeIf(o -> !(o instanceof BillFormAp));
        form.getRootAp().getItems().removeIf(o -> o instanceof BillFormAp);
        formMetadata.getRootAp().getItems().addAll(form.getRootAp().getItems());
        // 引入列表页、移动页、移动列表页
        ((BillFormAp)formMetadata.getRootAp()).setListMeta(((BillFormAp)form.getRootAp()).getListMeta());
        ((BillFormAp)formMetadata.getRootAp()).setMobMeta(((BillFormAp)form.getRootAp()).getMobMeta());
        ((BillFormAp)formMetadata.getRootAp()).setMobListMeta(((BillFormAp)form.getRootAp()).getMobListMeta());
        // 修改时间、操作人
        formMetadata.setModifyDate(new Date());
        formMetadata.setModifierId(String.valueOf(RequestContext.get().getCurrUserId()));

        // 实体
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(billId, MetaCategory.Entity);
        EntityMetadata entity = (EntityMetadata) MetadataDao.readMeta(formMetadata.getParentId(), MetaCategory.Entity);
        // Entities are merged the same way: the extension's BillEntity items are kept and the
        // parent's other items are appended, at both top level and root-entity level.
        entityMetadata.getItems().removeIf(o -> !(o instanceof BillEntity));
        entity.getItems().removeIf(o -> o instanceof BillEntity);
        entityMetadata.getItems().addAll(entity.getItems());
        entityMetadata.getRootEntity().getItems().removeIf(o -> !(o instanceof BillEntity));
        entity.getRootEntity().getItems().removeIf(o -> o instanceof BillEntity);
        entityMetadata.getRootEntity().getItems().addAll(entity.getRootEntity().getItems());
        // 修改时间、操作人
        entityMetadata.setModifyDate(new Date());
        entityMetadata.setModifierId(String.valueOf(RequestContext.get().getCurrUserId()));

        // Nothing is written here; the merged in-memory metadata is only converted into design
        // metas for the caller.
        MetadataWriter formWriter = new MetadataWriter(formMetadata.getModelType());
        return formWriter.convertToDesignMeta(new AbstractMetadata[]{formMetadata, entityMetadata});
    }

    /**
     * 判断当前登录人是否有轻扩展操作权限
     * @param appId
     * @param permItem
     * @return
     */
    public static boolean isLightExtOperationPermission(String appId, String permItem) {
        long userId = RequestContext.get().getCurrUserId();
        // Org id 0 is passed, and only a result of exactly 1 counts as permitted.
        int flag = PermissionServiceHelper.checkPermission(userId, 0L, appId, "bos_bizobjext", permItem);
        return flag == 1 ? true : false;
    }
}
