// Stand-in for the developer portal's app helpers: an operation log entry goes to the application log service.
package kd.bos.devportal.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;

public class AppUtils {
    /** Logs an operation on an entity; the texts are formatted with the params. */
    public static void addOpLog(String entity, String opKey, String appId, String clientType, MultiLangEnumBridge opName,
            MultiLangEnumBridge opDescription, String[] params) {
        AppLogInfo info = new AppLogInfo();
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setBizAppID(appId);
        info.setBizObjID(entity);
        info.setOpTime(TimeServiceHelper.now());
        info.setClientType(clientType);
        info.setOpName(opName.loadKDString());
        info.setOpDescription(String.format(opDescription.loadKDString(), (Object[]) params));
        ServiceFactory.getService(ILogService.class).addLog(info);
    }
}
