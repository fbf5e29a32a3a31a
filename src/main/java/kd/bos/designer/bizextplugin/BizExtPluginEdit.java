/*
 * Edit page for business extension plugins. New records are stamped with the current ISV id, and
 * loaded records with a blank plugin type get "0" without being marked as changed. Every save
 * stamps version with the current epoch milliseconds. After an enable or disable operation on a
 * record with a bill number, an application log entry is written through the static writeLog,
 * which BizExtCaseEdit in the same package also calls.
 */
package kd.bos.designer.bizextplugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.isv.ISVService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.ExceptionUtils;

/**
 * 业务扩展：业务扩展插件编辑页插件
 */
public class BizExtPluginEdit extends AbstractBillPlugIn {

    private static final String KEY_PLUGIN_TYPE = "plugintype";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    private static final String OPTYPE_SAVE = "save";
    /**
     * Used only to record failures of the application log write.
     */
    static final private Log LOG = LogFactory.getLog(BizExtPluginEdit.class);

    /**
     * 打开业务扩展的编辑页面，取当前集成开发商id
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String currentIsv = ISVService.getISVInfo().getId();
        getModel().setValue("isv", currentIsv);
    }
    
    /**
     * 编辑页面加载数据后，插件类型为空时默认设为0
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
    	super.afterLoadData(e);
    	String type=(String) getModel().getValue(KEY_PLUGIN_TYPE);
    	if(StringUtils.isBlank(type)) {
    		getModel().setValue(KEY_PLUGIN_TYPE, "0");
    		// Resetting the change flag keeps the default type from counting as an unsaved user
    		// edit.
    		getModel().setDataChanged(false);
    	}
    }

    /**
     * 保存前更新版本号字段值
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        if (StringUtils.equals(OPTYPE_SAVE, op.getType())) {
            // Epoch milliseconds at save time, so every save raises the version.
            getModel().setValue("version",TimeServiceHelper.now().getTime());
        }
    }

    /**
     * 启用禁用操作完成后，记录日志
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        // A blank bill number writes no log for any operation.
        String value = (String) getModel().getValue("billno");
        if(StringUtils.isNotBlank(value)) {
        	FormOperate op = (FormOperate)args.getSource();
        	// Matched on the operate key, not the operation type used for save elsewhere; other
        	// operations write no log.
        	if(StringUtils.equals("enable", op.getOperateKey())) {
        		String opName = ResManager.loadKDString("启用","BizExtPluginEdit_0",BOS_DESIGNER_PLUGIN);
        		String desc = String.format("%1$s，%2$s", value, ResManager.loadKDString("启用成功","BizExtPluginEdit_1",BOS_DESIGNER_PLUGIN));
        		// Logged under the bos_bizextplugin entity id with a description such as
        		// "<billno>，启用成功".
        		BizExtPluginEdit.writeLog(opName, desc, "bos_bizextplugin");
        	}else if(StringUtils.equals("disable", op.getOperateKey())) {
        		String opName = ResManager.loadKDString("禁用","BizExtPluginEdit_2",BOS_DESIGNER_PLUGIN);
        		String desc = String.format("%1$s，%2$s", value, ResManager.loadKDString("禁用成功","BizExtPluginEdit_3",BOS_DESIGNER_PLUGIN));
        		BizExtPluginEdit.writeLog(opName, desc, "bos_bizextplugin");
        	}
        }
    }
    
    /**
     * 记录业务扩展操作日志
     * @param opType
     * @param desc
     * @param objId
     */
    protected static void writeLog(String opType, String desc, String objId) {
        // Any exception from building or sending the log is caught, so a logging failure never
        // breaks the enable, disable or save that triggered it.
        try {
                ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);
                AppLogInfo logInfo = BizExtPluginEdit.doBuildLogInfo(opType, desc, objId);
                logService.addLog(logInfo);
            } catch (final Exception e) {
                // The failure is only recorded at info level with its stack trace; the user sees
                // no error.
                BizExtPluginEdit.LOG.info("Log failure to enable and disable the business extension plugin：" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }

    /**
     * User, org, client type and login IP come from the current request context; the app id is
     * looked up from the app number "sysext" and the time is the local new Date() rather than
     * TimeServiceHelper.
     */
    private static AppLogInfo doBuildLogInfo(String opName, String desc, String objId) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("sysext"));
        logInfo.setBizObjID(objId);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(desc);
        return logInfo;
    }
}
