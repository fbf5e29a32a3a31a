/*
 * Lists the saved version history of one metadata form, opens a modal comparison of any past
 * version against the form's current deploy file, and restores a chosen version by deploying it
 * again. The form id comes in as a custom show parameter. Each event handler runs on its own, so
 * the id, the newest version number, the chosen XML and the app and unit ids are passed between
 * handlers through the page cache. A restore has two steps: the OK click checks the gating flags,
 * loads the selected version's XML and the app and unit ids, and asks for confirmation. Only a Yes
 * answer in the confirm callback deploys the XML, rebuilds runtime metadata, writes an operation
 * log and returns a status map to the parent before closing.
 */
package kd.bos.designer.meta.log;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.util.ExceptionUtils;

public class MetaDataLogRestorePlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(MetaDataLogRestorePlugin.class);
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String VERSION = "version";
    private static final String ISV = "isv";
    private static final String OPERATOR = "operator";
    private static final String OPERATE_TIME = "operatetime";
    private static final String OPERATE = "operate";
    private static final String BTN_OK = "btnok";
    private static final String ID = "id";
    private static final String XML = "xml";
    /**
     * LAST_DYM and BASE_DYM are the custom parameter keys under which showMerge hands the two XML
     * texts to the comparison form.
     */
    private static final String LAST_DYM = "lastDym";
    private static final String BASE_DYM = "baseDym";
    private static final String CURRENT_INDEX = "currentIndex";
    private static final String STATUS ="status";
    private static final String MESSAGE = "message";
    private static final String SUCCESS = "success";
    private static final String ERROR = "error";
    private static final String MODE_TYPE = "modelType";
    /**
     * Form id of the comparison form that showMerge opens as a modal dialog.
     */
    private static final String BOS_DEVP_METAMERGE = "bos_devp_metadatadiff";
    /**
     * Callback id that links the confirm dialog opened by click to the branch in confirmCallBack.
     */
    private static final String RESTORE_CONFIRM_CALLBACK = "restoreConfirmCallBack";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";


    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String id = (String) parameter.getCustomParam(ID);
        // Without an id nothing is cached or loaded, so the grid stays empty and later handlers
        // find no id in the cache.
        if (StringUtils.isBlank(id)){
            return;
        }

        this.getPageCache().put(ID,id);
        List<MetaLog> metaLog = this.getMetaLog(id);
        // An empty history leaves the grid empty and "newCommitId" unset in the cache.
        if (metaLog.size() < 1){
            return;
        }
        // getMetaLog sorts by operate time, newest first, so the first entry's version is taken as
        // the newest commit id. showMerge later passes it to the comparison form.
        this.getPageCache().put("newCommitId",String.valueOf(metaLog.get(0).getVersion()));
        this.initEntry(metaLog);
    }


    /**
     * Replaces every grid row with one row per log. Each index returned by the batch create is
     * also used as a position in metaLogs, so rows and logs line up when the indexes start at
     * zero, as they should after the delete just above.
     */
    private void initEntry(List<MetaLog> metaLogs){
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        int[] indexes = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, metaLogs.size());
        for (int index : indexes) {
            MetaLog metaLog = metaLogs.get(index);
            this.getModel().setValue(OPERATOR,metaLog.getOperator(),index);
            this.getModel().setValue(VERSION,metaLog.getVersion(),index);
            this.getModel().setValue(ISV,metaLog.getIsv(),index);
            this.getModel().setValue(OPERATE_TIME,metaLog.getOperateTime(),index);
            // The row's id is the version entry id (fentryid), not the form id. hyperLinkClick and
            // click use it to load that version's stored XML.
            this.getModel().setValue(ID,metaLog.getId(),index);
            // Fills the operate cell with the localized "compare" text, which the user clicks to
            // trigger hyperLinkClick.
            this.getModel().setValue(OPERATE,ResManager.loadKDString("比较","MetaDataLogRestorePlugin_0",BOS_DESIGNER_PLUGIN,new Object[0]),index);
        }
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (OPERATE.equals(fieldName)){
            //根据当前元数据主键查询最新元数据
            String id = this.getPageCache().get(ID);
            if (StringUtils.isBlank(id)){
                return;
            }
            // Current deploy file content. It becomes the base side of the comparison, and the
            // selected row's stored data becomes the other side.
            String xml = this.getXmlById(id);
            int rowIndex = evt.getRowIndex();
            // Remembers which row was compared under CURRENT_INDEX.
            this.getPageCache().put(CURRENT_INDEX,String.valueOf(rowIndex));
            Long currentXmlId = (Long) this.getModel().getValue(ID, rowIndex);
            String currentXml = this.getDataById(currentXmlId);
            long oldCommit = (Long) this.getModel().getValue(VERSION, rowIndex);
            // Print models, and rows whose stored data is blank, open the comparison with
            // isNotShowTree "true". In that case showMerge also looks up and passes the form
            // number.
            if (this.isPrintModel() ||  StringUtils.isBlank(currentXml)){
                this.showMerge(currentXml,xml,oldCommit,"true");
                return;
            }
            this.showMerge(currentXml,xml,oldCommit,"false");
        }
    }

    /**
     * Reports whether the form is a print model. It first checks a cached modelType, then loads
     * the designer metadata for the form id in the current request language. Missing metadata, or
     * any exception while loading it, gives false; exceptions are also logged.
     */
    private boolean isPrintModel() {
        try {
            String modelType = this.getPageCache().get(MODE_TYPE);
            if (StringUtils.isNotBlank(modelType) && "PrintModel".equals(modelType)){
                return true;
            }
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String id = (String) showParameter.getCustomParam(ID);
            Map<String, Object> content = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
            if (content == null){
                return false;
            }
            return content.get(MODE_TYPE) != null
                    && "PrintModel".equals(content.get(MODE_TYPE).toString());
        }catch (Exception e){
            log.error("旧打印设计器判断是否是打印模型出现异常:",e);
            return  false;
        }
    }

    /**
     * Returns the content of the first deploy file for the form. When the list is empty, get(0)
     * throws IndexOutOfBoundsException, and this happens before any comparison form opens.
     */
    private String getXmlById(String id){
       List<DeployFile> deployFiles = MetadataDao.getFormDeployFile(id);
       return deployFiles.get(0).getFileContent();
    }

    /**
     * Builds the modal comparison form parameters. newCommitId is read from the cache that
     * afterCreateNewData filled. oldCommitId is the clicked row's version. isNotShowTree travels
     * as the string "true" or "false", and only "true" adds the form number.
     */
    private void showMerge(String lastXml,String currentXml,long oldCommitId,String isNotShowTree){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BOS_DEVP_METAMERGE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String newCommitId = this.getPageCache().get("newCommitId");
        parameter.setCustomParam("newCommitId",newCommitId);
        parameter.setCustomParam("oldCommitId",String.valueOf(oldCommitId));
        parameter.setCustomParam(LAST_DYM,lastXml);
        parameter.setCustomParam(BASE_DYM,currentXml);
        if (StringUtils.equals("true",isNotShowTree)){
            String id = this.getPageCache().get(ID);
            String number = MetadataDao.getNumberById(id);
            parameter.setCustomParam("number",number);
        }
        parameter.setCustomParam("isNotShowTree",isNotShowTree);
        this.getView().showForm(parameter);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)){
            // isCanRestore shows its own error notification, so a refusal just returns.
            if (!this.isCanRestore()){
                return;
            }
            EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
            // Only the first selected row is restored, even if several are selected.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length < 1){
                this.getView().showTipNotification(ResManager.loadKDString("请先选中一条记录。","MetaDataLogRestorePlugin_1",BOS_DESIGNER_PLUGIN,new Object[0]));
                return;
            }
            Long xmlId = (Long) this.getModel().getValue(ID, selectRows[0]);
            String xml = this.getDataById(xmlId);
            // The XML is cached because the actual deploy happens later, in confirmCallBack, after
            // the user answers the dialog.
            this.getPageCache().put(XML,xml);
            String id = getPageCache().get(ID);
            Map<String, String> res = this.getAppIdAndUnitId(id);
            // getAppIdAndUnitId returns null when the form has no row in the business unit
            // relation table, and this check ends the restore with a notice in that case.
            if (StringUtils.isBlank(res)){
                this.getView().showTipNotification(ResManager.loadKDString("当前表单所属分组或应用不能为空。","MetaDataLogRestorePlugin_2",BOS_DESIGNER_PLUGIN,new Object[0]));
                return;
            }
            String bizAppId = res.get("bizAppId");
            String bizUnitId = res.get("bizUnitId");
            // The app and unit ids are cached for confirmCallBack, which passes them to
            // deployMetadata.
            this.getPageCache().put("bizAppId",bizAppId);
            this.getPageCache().put("bizUnitId",bizUnitId);
            this.getView().showConfirm(ResManager.loadKDString("确认要将当前版本元数据还原至数据库吗？","MetaDataLogRestorePlugin_3",BOS_DESIGNER_PLUGIN,new Object[0]),
                    MessageBoxOptions.YesNo,new ConfirmCallBackListener(RESTORE_CONFIRM_CALLBACK));
        }
    }

    /**
     * Checks five boolean custom parameters in a fixed order: gray, prod, deploy,
     * currentIsvIsBank, and isvIsSame (which must be true). The first failing check shows its
     * error and returns false. Each flag must be present: casting a null parameter to primitive
     * boolean throws NullPointerException.
     */
    private boolean isCanRestore(){
        FormShowParameter parameter = this.getView().getFormShowParameter();
        boolean gray = (boolean) parameter.getCustomParam("gray");
        if (gray){
            String errorMsg = ResManager.loadKDString("灰度功能不允许编辑元数据。","FormDesignerPlugin_32",BOS_DESIGNER_PLUGIN,new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        boolean prod = (boolean) parameter.getCustomParam("prod");
        if (prod){
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。","FormDesignerPlugin_28",
                    BOS_DESIGNER_PLUGIN,new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        boolean deploy = (boolean) parameter.getCustomParam("deploy");
        if (deploy){
            String errorMsg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。","FormDesignerPlugin_31",
                    BOS_DESIGNER_PLUGIN,new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        boolean currentIsv = (boolean) parameter.getCustomParam("currentIsvIsBank");
        if (currentIsv) {
            String errorMsg = ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。","MetaDataLogRestorePlugin_4",
                    BOS_DESIGNER_PLUGIN,new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        boolean isvIsSame = (boolean) parameter.getCustomParam("isvIsSame");
        if (!isvIsSame) {
            String errorMsg = ResManager.loadKDString("资源不属于当前开发商，请进入开发平台应用，将资源扩展后再进行编辑。","FormDesignerPlugin_27",
                    BOS_DESIGNER_PLUGIN,new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Any other callback id, or a No answer, leaves the form open with nothing changed.
        if (RESTORE_CONFIRM_CALLBACK.equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())){
            String id = getPageCache().get(ID);
            String bizAppId = this.getPageCache().get("bizAppId");
            String bizUnitId = this.getPageCache().get("bizUnitId");
            String xml = this.getPageCache().get(XML);
            Map<String,Object> result = new HashMap<>(2);
            try {
                // Order matters: runtime metadata is rebuilt only after the restored design is
                // deployed, and the log is written last. If any earlier step throws, the remaining
                // steps are skipped and the result carries status "error" with the exception
                // message.
                MetadataDao.deployMetadata(xml, bizUnitId, bizAppId);
                MetadataDao.rebuildRuntimeMetaById(id);
                String number = MetadataDao.getNumberById(id);
                this.writeLog(id, number);
                result.put(STATUS,SUCCESS);
                result.put(XML,xml);
            }catch (Exception e){
                result.put(STATUS,ERROR);
                result.put(MESSAGE,e.getMessage());
                log.error(e);
            }
            // The parent always receives a map, with status and xml on success or status and
            // message on failure, and this form then closes.
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    /**
     * Records the restore as a form design operation under a freshly generated global id. Failures
     * are only logged, so a failed log entry does not turn a successful restore into an error
     * result.
     */
    private void writeLog(String formId, String formNumber) {
        try {
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, MetaLogType.FormDesign.getValue(), fid, MetaType.Form
                    .getValue());
        } catch (Exception e) {
            log.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }


    /**
     * Reads the stored XML of one version entry from the log database. It returns the first
     * non-blank fdata value, or null when no row exists or every value is blank.
     */
    private String getDataById(Long id){
        final String sql = "select fdata from t_log_metaversion where fentryid = ?";
        SqlParameter[] params = {
                new SqlParameter(":fentryid", Types.BIGINT,id)
        };
        return DB.query(DBRoute.log, sql, params, rs -> {
            while (rs.next()) {
                if (StringUtils.isNotBlank(rs.getString("fdata"))) {
                    return rs.getString("fdata");
                }
            }
            return null;
        });
    }

    /**
     * Loads the version history of one metadata id by joining version rows to their operate rows
     * on fid, newest operate time first. Each row becomes a MetaLog whose id is the version entry
     * id and whose version is the metadata version number.
     */
    private List<MetaLog> getMetaLog(String id){
        final String sql = "select a.fentryid, a.fmetaver , b.foperator , b.foperatetime , b.fisv from t_log_metaversion a " +
                "join t_log_metaoperate b on a.fid = b.fid and a.fmetaid = ? order by b.foperatetime desc";
        SqlParameter[] params = {
                new SqlParameter(":fmetaid", Types.VARCHAR,id)
        };
        return DB.query(DBRoute.log, sql, params, rs -> {
            List<MetaLog> metaLogs = new ArrayList<>(10);
            while (rs.next()) {
                long entryId = rs.getLong("fentryid");
                long metaVer = rs.getLong("fmetaver");
                long operator = rs.getLong("foperator");
                Date operateTime = rs.getTimestamp("foperatetime");
                String isv = rs.getString("fisv");
                MetaLog metaLog = new MetaLog();
                metaLog.setIsv(isv);
                metaLog.setOperateTime(operateTime);
                metaLog.setOperator(operator);
                metaLog.setVersion(metaVer);
                metaLog.setId(entryId);
                metaLogs.add(metaLog);
            }
            return metaLogs;
        });
    }

    /**
     * Looks up the business app and unit ids of a form in the metadata database. Only the first
     * matching row is read, and null is returned when there is none, which click checks for.
     */
    private Map<String, String> getAppIdAndUnitId(String formId) {
        final String sql = String.format("select fbizappid, fbizunitid from %s where fformid = ? ", "t_meta_bizunitrelform");
        SqlParameter[] params = {
                new SqlParameter(":fformid", Types.VARCHAR, formId)
        };
        ResultSetHandler<Map<String, String>> action = rs -> {
            Map<String,String> res = new HashMap<>(2);
            if (rs.next()) {
                String bizAppId = rs.getString("fbizappid");
                String bizUnitId = rs.getString("fbizunitid");
                res.put("bizAppId",bizAppId);
                res.put("bizUnitId",bizUnitId);
                return res;
            }
            return null;
        };
        return DB.query(DBRoute.meta, sql, params, action);
    }

}
