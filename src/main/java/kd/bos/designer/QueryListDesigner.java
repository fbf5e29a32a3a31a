package kd.bos.designer;

/**
 * Property button listener of the form designer when it designs a query list (QueryListModel):
 * it opens the property editors as the other designers do.
 */
public class QueryListDesigner extends AbstractFormDesignerPlugin {
}
