// Stand-in for the platform's plug-in registration: a class name, whether it is a dynamic plug-in, and
// whether script plug-ins may be registered (the context's "kingscript" switch; off unless given).
package kd.bos.entity.plugin;

import kd.bos.context.RequestContext;

public class Plugin {
    private String className;
    private boolean dynamicPlugin;

    public Plugin() {
    }

    public Plugin(String className, boolean dynamicPlugin) {
        this.className = className;
        this.dynamicPlugin = dynamicPlugin;
    }

    public static boolean enableRegisterKingScript() {
        return Boolean.parseBoolean(String.valueOf(RequestContext.get().getSetting("kingscript")));
    }

    public String getClassName() {
        return className;
    }

    public boolean isDynamicPlugin() {
        return dynamicPlugin;
    }
}
