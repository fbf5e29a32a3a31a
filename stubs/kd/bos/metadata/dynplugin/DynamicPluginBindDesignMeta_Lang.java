// Stand-in for the platform's multi-language part of DynamicPluginBindDesignMeta (no separate texts are kept here).
package kd.bos.metadata.dynplugin;

public class DynamicPluginBindDesignMeta_Lang {
}
