package kd.bos.designer.property.alias;

/**
 * The fields a form hides by default: hidden fields of the same shape as a report's.
 */
public class DefaultHiddenFieldsConverter extends ReportInitialFieldConverter {
}
