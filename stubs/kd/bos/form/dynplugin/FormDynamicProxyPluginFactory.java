// Stand-in for the platform's dynamic proxy of form, bill and list plug-ins: for an interface type
// (1 form, 2 bill, 3 list, 4 operation) and client (1 PC, 2 mobile), the event methods a dynamic
// plug-in may implement; the methods that run with the form's data take a run condition.
package kd.bos.form.dynplugin;

import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.dynplugin.EntityDynamicProxyPluginFactory;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.annotations.BillPluginMethod;
import kd.bos.form.plugin.annotations.FormPluginMethod;
import kd.bos.form.plugin.annotations.MobBillPluginMethod;
import kd.bos.form.plugin.annotations.MobFormPluginMethod;

public class FormDynamicProxyPluginFactory {

    public static class ProxyPluginInfo extends EntityDynamicProxyPluginFactory.ProxyPluginInfo {
        public ProxyPluginInfo(Class<?> proxyClass, Class<?> annotation) {
            super(proxyClass, annotation.getName());
        }
    }

    interface FormEvents {
        @FormPluginMethod
        void initialize();

        @FormPluginMethod(isSupportConditionValid = true)
        void afterBindData(EventObject e);

        @FormPluginMethod(isSupportConditionValid = true)
        void propertyChanged(PropertyChangedArgs e);

        @FormPluginMethod(isSupportConditionValid = true)
        void beforeDoOperation(BeforeDoOperationEventArgs e);
    }

    interface MobFormEvents {
        @MobFormPluginMethod
        void initialize();

        @MobFormPluginMethod(isSupportConditionValid = true)
        void afterBindData(EventObject e);

        @MobFormPluginMethod(isSupportConditionValid = true)
        void propertyChanged(PropertyChangedArgs e);
    }

    interface BillEvents {
        @BillPluginMethod
        void initialize();

        @BillPluginMethod
        void afterCreateNewData(EventObject e);

        @BillPluginMethod(isSupportConditionValid = true)
        void afterLoadData(EventObject e);

        @BillPluginMethod(isSupportConditionValid = true)
        void afterBindData(EventObject e);

        @BillPluginMethod(isSupportConditionValid = true)
        void beforeDoOperation(BeforeDoOperationEventArgs e);

        @BillPluginMethod(isSupportConditionValid = true)
        void afterDoOperation(AfterDoOperationEventArgs e);
    }

    interface MobBillEvents {
        @MobBillPluginMethod
        void initialize();

        @MobBillPluginMethod(isSupportConditionValid = true)
        void afterLoadData(EventObject e);

        @MobBillPluginMethod(isSupportConditionValid = true)
        void afterBindData(EventObject e);
    }

    interface ListEvents {
        @FormPluginMethod
        void initialize();

        @FormPluginMethod
        void setFilter(SetFilterEvent e);

        @FormPluginMethod
        void beforeDoOperation(BeforeDoOperationEventArgs e);
    }

    public static ProxyPluginInfo getProxyPluginInfo(String interfacetype, String client) {
        boolean mobile = "2".equals(client);
        switch (interfacetype == null ? "" : interfacetype) {
            case "1":
                return mobile ? new ProxyPluginInfo(MobFormEvents.class, MobFormPluginMethod.class)
                        : new ProxyPluginInfo(FormEvents.class, FormPluginMethod.class);
            case "2":
                return mobile ? new ProxyPluginInfo(MobBillEvents.class, MobBillPluginMethod.class)
                        : new ProxyPluginInfo(BillEvents.class, BillPluginMethod.class);
            case "3":
                return new ProxyPluginInfo(ListEvents.class, FormPluginMethod.class);
            default:
                return null;
        }
    }

    /** The event methods of a kind, by name; operation plug-ins take theirs from the entity proxy. */
    public static List<Method> getEventmethodList(String interfacetype, String client) {
        EntityDynamicProxyPluginFactory.ProxyPluginInfo info = getProxyPluginInfo(interfacetype, client);
        if (info == null) {
            info = EntityDynamicProxyPluginFactory.getProxyPluginInfo(interfacetype);
        }
        return info == null ? null : info.getEventMethods();
    }

    public static Method getEventmethod(String interfacetype, String client, String name) {
        List<Method> methods = getEventmethodList(interfacetype, client);
        for (int i = 0; methods != null && i < methods.size(); i++) {
            if (methods.get(i).getName().equals(name)) {
                return methods.get(i);
            }
        }
        return null;
    }
}
