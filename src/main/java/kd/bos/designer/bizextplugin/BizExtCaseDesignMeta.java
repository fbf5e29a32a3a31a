package kd.bos.designer.bizextplugin;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * Design metadata of a business extension case, stored as bos_bizextcase records; exported and imported as files.
 */
@DataEntityTypeAttribute(name = "bos_bizextcase")
public class BizExtCaseDesignMeta {
}
