// Stand-in for the platform's dynamic proxy of operation plug-ins (interface type "4"): its event
// methods are those of the operation service plug-in, which carry no run-condition marker.
package kd.bos.entity.dynplugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class EntityDynamicProxyPluginFactory {

    /** The plug-in class whose event methods a kind of dynamic plug-in offers, and their marker annotation. */
    public static class ProxyPluginInfo {
        private final Class<?> proxyClass;
        private final String annotationType;

        public ProxyPluginInfo(Class<?> proxyClass, String annotationType) {
            this.proxyClass = proxyClass;
            this.annotationType = annotationType;
        }

        public String getAnnotationType() {
            return annotationType;
        }

        /** The event methods, by name. */
        public List<Method> getEventMethods() {
            List<Method> methods = new ArrayList<>(Arrays.asList(proxyClass.getDeclaredMethods()));
            methods.removeIf(Method::isSynthetic);
            methods.sort(Comparator.comparing(Method::getName));
            return methods;
        }
    }

    public static ProxyPluginInfo getProxyPluginInfo(String interfacetype) {
        return "4".equals(interfacetype) ? new ProxyPluginInfo(AbstractOperationServicePlugIn.class, null) : null;
    }
}
