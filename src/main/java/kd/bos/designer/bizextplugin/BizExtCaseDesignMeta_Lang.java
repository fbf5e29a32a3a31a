package kd.bos.designer.bizextplugin;

/**
 * Multi-language texts of a business extension case's design metadata (kept with the case record).
 */
public class BizExtCaseDesignMeta_Lang {
}
