package kd.bos.designer.property.alias;

/**
 * The fields a mobile advanced filter hides at first: hidden fields of the same shape as a
 * report's.
 */
public class MobAdvInitialFieldConverter extends ReportInitialFieldConverter {
}
