package kd.bos.designer.bizextplugin;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * Design metadata of a business extension plug-in, stored as bos_bizextplugin records; exported and imported as files.
 */
@DataEntityTypeAttribute(name = "bos_bizextplugin")
public class BizExtPluginDesignMeta {
}
