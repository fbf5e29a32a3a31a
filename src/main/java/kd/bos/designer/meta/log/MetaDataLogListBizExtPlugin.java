/*
 * Lists metadata operation log records for one form, either opened from the designer or from a
 * business object extension, and lets the user compare a record with the current metadata or roll
 * metadata back. setFilter narrows the list using the "designerMetaLog", "bizext" and
 * "bizObjExtKey" custom params of the form show parameter. The "operate" operation opens a modal
 * diff form. The restore and revert buttons run isCanRestore, cache app and unit ids (restore also
 * caches the row XML) in the page cache, and then show a confirm. confirmCallBack reads that cache
 * in a later round trip, deploys, writes a new log entry, returns an action/status map to the
 * parent view and closes. Because of that cache, the click must come before the confirm callback.
 */
package kd.bos.designer.meta.log;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.designer.bizobjext.DesignerDataUtil;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.util.ExceptionUtils;

/**
 *  业务对象扩展：元数据操作记录，包括以下几种操作：
 *         (1) 点击还原时，弹框询问是否还原至数据库元数据；
 *         (2) 点击还原至初始版本时，弹框询问是否还原至扩展时的初始状态；
 *         (3) 点击关闭，直接关闭向导。
 */

public class MetaDataLogListBizExtPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(MetaDataLogListBizExtPlugin.class);
    private static final String TRUE = "true";
    private static final String BIZ_OPERATE_KEY = "bizObjExtKey";
    private static final String TEST_SAVE = "testsave";
    private static final String TEST_DEPLOY = "testdeploy";
    private static final String OPERATE = "operate";
    private static final String LAST_DYM = "lastDym";
    private static final String BASE_DYM = "baseDym";
    private static final String CLOSE = "close";
    private static final String RESTORE = "restore";
    private static final String REVERT_BEGIN = "revertbegin";
    private static final String XML = "xml";
    private static final String STATUS = "status";
    private static final String MESSAGE = "message";
    private static final String SUCCESS = "success";
    private static final String ERROR = "error";
    /**
     * Callback ids that let confirmCallBack tell the restore dialog apart from the
     * revert-to-initial dialog.
     */
    private static final String RESTORE_CONFIRM_CALLBACK = "restoreConfirmCallBack";
    private static final String REVERT_BEGIN_CONFIRM_CALLBACK = "revertBeginConfirmCallBack";
    /**
     * Form id of the modal diff form that showMerge opens.
     */
    private static final String BOS_DEVP_METAMERGE = "bos_devp_metadatadiff";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public void registerListener(EventObject e) {
        // All three keys are registered even when REVERT_BEGIN is later hidden by afterBindData,
        // so click still receives them.
        addClickListeners(CLOSE, RESTORE, REVERT_BEGIN);
    }


    @Override
    public void afterBindData(EventObject e) {
        // The filter panel is hidden and row clicks are listened to only when the list was opened
        // from the designer.
        if(isDesignerMetaLog()) {
            // 隐藏过滤条件
            getView().setVisible(false, "filtercontainerap","");
            BillList billList = (BillList) this.getControl("billlistap");
            billList.addListRowClickListener(this);
        }
        // Reverting to the initial state applies only to an extension page, so the button is
        // hidden otherwise.
        if(!isBizObjExt()){
            getView().setVisible(false,REVERT_BEGIN);
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Without designerMetaLog set to "true", this method adds no filters and the list shows
        // whatever the base plugin selects.
        String designerMetaLog = (String) parameter.getCustomParam("designerMetaLog");
        // 从设计器打开时
        if (TRUE.equals(designerMetaLog)) {
            String bizExt = (String) parameter.getCustomParam("bizext");
            String id = (String) parameter.getCustomParam("id");
            // The metaid filter is added in every designer case. Type filters are then added on
            // top of it.
            e.getQFilters().add(new QFilter("entryentity.metaid", "=", id));
            List<String> types = Arrays.asList(new String[]{String.valueOf(MetaLogType.BizObjExtDeploy.getValue()),
                    String.valueOf(MetaLogType.FormDesign.getValue())});

            // Examples: bizext "true" with key "testsave" keeps only BizObjExtSave records. Key
            // "testdeploy" keeps BizObjExtDeploy and FormDesign records. Any other key adds no
            // type filter, so all types for the id are shown. A non-extension form also keeps the
            // two deploy/design types.
            if (TRUE.equals(bizExt)) {
                String bizOperateKey = (String) parameter.getCustomParam(BIZ_OPERATE_KEY);
                // 业务对象扩展-测试保存
                if (TEST_SAVE.equals(bizOperateKey)) {
                    e.getQFilters().add(new QFilter("type", "=", String.valueOf(MetaLogType.BizObjExtSave.getValue())));
                } else if (TEST_DEPLOY.equals(bizOperateKey)) {
                    // 测试部署时
                    e.getQFilters().add(new QFilter("type", "in", types));
                }
            } else {  // 普通元数据打开时
                e.getQFilters().add(new QFilter("type", "in", types));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only Donothing operations are inspected; other operation sources pass through untouched.
        if (args.getSource() instanceof Donothing) {
            Donothing donothing = (Donothing) args.getSource();
            String operateKey = donothing.getOperateKey();
            // 比较当前版本和基础版本的差异
            if (OPERATE.equals(operateKey)) {
                String formId = (String) this.getView().getFormShowParameter().getCustomParam("id");
                String xml;
                long newCommitId;
                // The current side of the comparison comes from the deployed extension metadata
                // (its version and deploy file content) for an extension. Otherwise it comes from
                // MetaLogDao by form id.
                if (isBizObjExt()){
                    DeployMetadata bizObjExtMetadata = MetadataDao.getBizObjExtMetadata(formId);
                    newCommitId = bizObjExtMetadata.getVersion();
                    xml = bizObjExtMetadata.toDeployFile("").getFileContent();
                }else {
                    xml = MetaLogDao.getXmlById(formId); // 获取当前态的xml
                    // 获取当前态的版本号
                    newCommitId = MetaLogDao.getVersionById(formId);
                }
                BillList billList = (BillList) this.getControl("billlistap");
                // Only the first selected row is compared. Unlike restoreMeta, no empty-selection
                // check is made here.
                Long id = (Long) billList.getSelectedRows().get(0).getEntryPrimaryKeyValue();
                MetaLog metaLog = MetaLogDao.getDataById(id);
                String currentXml = metaLog.getXml();
                //获取基础版本的版本号
                long oldCommitId = metaLog.getVersion();
                // The normal comparison needs a non-print-template form and a non-blank log XML.
                // Otherwise "true" is passed, so the diff form hides the metadata tree and
                // receives the form number. The log row's XML goes in as lastXml, and the current
                // metadata goes in as the base side.
                if (!this.isPrintModel() && !StringUtils.isBlank(currentXml)) {
                    // 普通对比
                    showMerge(currentXml, xml, oldCommitId, newCommitId, "false");
                } else {
                    // 打印模版对比
                    showMerge(currentXml, xml, oldCommitId, newCommitId, TRUE); // 不显示元数据树形
                }
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // This map is only sent to the parent on close. The restore flows build their own result
        // map in confirmCallBack.
        Map<String, Object> result = new HashMap();

        // The parent receives {"action":"close"} before the view closes. Keys other than the three
        // registered ones do nothing.
        if (CLOSE.equals(key)) {
            result.put("action", CLOSE);
            getView().returnDataToParent(result);
            getView().close();
        } else {    // 单据元数据的还原
            if (RESTORE.equals(key)) {
                restoreMeta();
            }
            //自定义业务对象扩展回退至初始版本
            else if(REVERT_BEGIN.equals(key)){
                revertBeginVersion();
            }
        }
    }

    //自定义业务对象扩展回退初始版本
    private void revertBeginVersion(){
        // The guard runs first, so a blocked state shows its error without any lookup or confirm.
        if(!isCanRestore()){
            return;
        }
        String id = (String)this.getView().getFormShowParameter().getCustomParam("id");
        Map<String, String> res = MetaLogDao.getAppIdAndUnitId(id);
        // A blank app/unit lookup stops the flow with a tip, and no confirm is shown.
        if (StringUtils.isBlank(res)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前表单所属分组或应用不能为空。", "MetaDataLogRestorePlugin_2", "bos-designer-plugin", new Object[0]));
            return;
        }
        String bizAppId = (String)res.get("bizAppId");
        String bizUnitId = (String)res.get("bizUnitId");
        // The ids are kept in the page cache because the confirm answer arrives in a separate
        // callback, which reads them back by these keys.
        this.getPageCache().put("bizAppId", bizAppId);
        this.getPageCache().put("bizUnitId", bizUnitId);
        this.getView().showConfirm(ResManager.loadKDString("将还原至扩展时的初始状态，不包含扩展后修改内容，完成模拟测试和发布后生效，确定还原至初始状态？","MetaDataLogRestorePlugin_5", "bos-designer-plugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(REVERT_BEGIN_CONFIRM_CALLBACK));
    }

    private void restoreMeta() {
        if(!isCanRestore()){
            return;
        }
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // At least one row must be selected; only the first one is restored.
        if (selectedRows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中一条记录。", "MetaDataLogRestorePlugin_1", "bos-designer-plugin", new Object[0]));
            return;
        }
        //取出当前行xml
        Long pkId = (Long) billList.getSelectedRows().get(0).getEntryPrimaryKeyValue();
        MetaLog metaLog = MetaLogDao.getDataById(pkId);
        String xml = metaLog.getXml();
        // The row XML is cached under "xml" for confirmCallBack to deploy after the user answers
        // Yes.
        this.getPageCache().put("xml", xml);

        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        Map<String, String> res = MetaLogDao.getAppIdAndUnitId(id);
        if (StringUtils.isBlank(res)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前表单所属分组或应用不能为空。", "MetaDataLogRestorePlugin_2", "bos-designer-plugin", new Object[0]));
            return;
        }
        String bizAppId = (String)res.get("bizAppId");
        String bizUnitId = (String)res.get("bizUnitId");
        this.getPageCache().put("bizAppId", bizAppId);
        this.getPageCache().put("bizUnitId", bizUnitId);
        this.getView().showConfirm(ResManager.loadKDString("确认要将当前版本元数据还原至数据库吗？", "MetaDataLogRestorePlugin_3", "bos-designer-plugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(RESTORE_CONFIRM_CALLBACK));
    }

    /**
     * 确认框的回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Any answer other than Yes leaves the view open and does nothing. For an extension the
        // cached XML goes to deployBizExtMetadata. Otherwise it is deployed under the cached unit
        // and app, and the runtime metadata for the form id is rebuilt.
        if (RESTORE_CONFIRM_CALLBACK.equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())){
            String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
            String bizAppId = (String) this.getPageCache().get("bizAppId");
            String bizUnitId = (String) this.getPageCache().get("bizUnitId");
            String xml = (String) this.getPageCache().get("xml");
            Map<String, Object> result = new HashMap(2);
            result.put("action", RESTORE);
            try {
                if(isBizObjExt()){
                    MetaLogDao.deployBizExtMetadata(xml);
                }else {
                    MetadataDao.deployMetadata(xml, bizUnitId, bizAppId);
                    MetadataDao.rebuildRuntimeMetaById(id);
                }
                // writeLog is reached only when deployment did not throw. Any exception skips it
                // and is reported as status "error" with its message. In both cases the result is
                // returned and the view closes.
                writeLog(id,MetadataDao.getNumberById(id));
                result.put(STATUS, SUCCESS);
            }
            catch (Exception e) {
                log.error(e);
                result.put(STATUS, ERROR);
                result.put(MESSAGE, e.getMessage());
            }
            this.getView().returnDataToParent(result);
            this.getView().close();
        }else if(REVERT_BEGIN_CONFIRM_CALLBACK.equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())){
            Map<String, Object> result = new HashMap(2);
            result.put("action", RESTORE);
            String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
            try {
                if(isBizObjExt()) {
                    // The design metadata for the extension's initial state is built from the form
                    // id, then deployed together with that id.
                    List<AbstractDesignMeta> designDatas = DesignerDataUtil.rollbackExtBillMetadataToBegin(id);
                    MetaLogDao.deployBizExtMetadata(designDatas, id);
                }
                writeLog(id,MetadataDao.getNumberById(id));
                result.put(STATUS, SUCCESS);
            }
            catch (Exception e) {
                log.error(e);
                result.put(STATUS, ERROR);
                result.put(MESSAGE, e.getMessage());
            }
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    private void showMerge(String lastXml, String currentXml, long oldCommitId, long newCommitId,
                           String isNotShowTree) {
        // Both commit ids are passed to the diff form as strings. Its lastDym and baseDym params
        // carry the two XML texts.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BOS_DEVP_METAMERGE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("newCommitId", String.valueOf(newCommitId));
        parameter.setCustomParam("oldCommitId", String.valueOf(oldCommitId));
        parameter.setCustomParam(LAST_DYM, lastXml);
        parameter.setCustomParam(BASE_DYM, currentXml);
        // The form number is fetched only in the "true" (print template or blank log XML) mode.
        if (StringUtils.equals(TRUE, isNotShowTree)) {
            String id = (String) getView().getFormShowParameter().getCustomParam("id");
            String number = MetadataDao.getNumberById(id);
            parameter.setCustomParam("number", number);
        }
        parameter.setCustomParam("isNotShowTree", isNotShowTree);
        this.getView().showForm(parameter);
    }

    /**
     * 写入元数据操作记录
     * @param formId 元数据单据标识
     * @param formNumber 元数据单据编码
     */
    private void writeLog(String formId, String formNumber) {
        try {
            // Each log entry gets a fresh global id.
            long fid = DB.genGlobalLongId();    // 获取ID
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            // An extension is logged as BizObjExtSave, everything else as FormDesign. The meta
            // type is always Form.
            if (isBizObjExt()){    // 业务对象扩展，记录操作日志类型为业务对象扩展保存
                logService.addMetaLog(formId, formNumber, MetaLogType.BizObjExtSave.getValue(), fid,
                        MetaType.Form.getValue());
            }else {
                logService.addMetaLog(formId, formNumber, MetaLogType.FormDesign.getValue(), fid,
                        MetaType.Form.getValue());
            }
        } catch (Exception e) {
            // Logging failures are only written to the log, so a completed restore is still
            // reported as a success.
            log.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 是否为打印模版
     */
    private boolean isPrintModel(){
        // A missing custom param compares unequal to "true", so these helpers return false for it.
        return "true".equals(getView().getFormShowParameter().getCustomParam("isPrintModel"));
    }

    /**
     * 是否从设计器打开元数据日志
     */
    private boolean isDesignerMetaLog(){
        return "true".equals(getView().getFormShowParameter().getCustomParam("designerMetaLog"));
    }

    /**
     * 是否为业务对象扩展页面
     */
    private boolean isBizObjExt(){
        return "true".equals(getView().getFormShowParameter().getCustomParam("bizext"));
    }

    private boolean isCanRestore(){
        FormShowParameter parameter = getView().getFormShowParameter();
        // 判断当前元数据是否为灰度态
        boolean gray = (Boolean)parameter.getCustomParam("gray");
        if (gray) {
            String errorMsg = ResManager.loadKDString("灰度功能不允许编辑元数据。", "FormDesignerPlugin_32", "bos-designer-plugin", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        boolean prod = (Boolean)parameter.getCustomParam("prod");
        if (prod) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "FormDesignerPlugin_28", "bos-designer-plugin", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        boolean deploy = (Boolean)parameter.getCustomParam("deploy");
        if (deploy) {
            String errorMsg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "FormDesignerPlugin_31", "bos-designer-plugin", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        boolean currentIsv = (Boolean)parameter.getCustomParam("currentIsvIsBank");
        if(currentIsv){
            String errorMsg = ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "MetaDataLogRestorePlugin_4", "bos-designer-plugin", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        boolean isvIsSame = (Boolean)parameter.getCustomParam("isvIsSame");
        // This check is inverted: a false isvIsSame blocks, while true values block in the checks
        // above.
        if (!isvIsSame) {
            String errorMsg = ResManager.loadKDString("资源不属于当前开发商，请进入开发平台应用，将资源扩展后再进行编辑。", "FormDesignerPlugin_27", "bos-designer-plugin", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        return true;
    }
}
