// Stand-in for the platform's multi-language part of DynamicPluginDesignMeta (no separate texts are kept here).
package kd.bos.metadata.dynplugin;

public class DynamicPluginDesignMeta_Lang {
}
