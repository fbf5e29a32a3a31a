package kd.bos.designer.dynplugin;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * Builds the field tree of a bill for condition and field pickers: the main entity as the root, its
 * header fields below it, and each selected entry with its fields.
 */
public class EntityParseHelper {

    private EntityParseHelper() {
    }

    /**
     * The root node is the main entity. Header fields are listed when the main entity is selected
     * (or nothing is), an entry only when it is selected. A field is left out when it is the primary
     * key (unless asked for), of a forbidden type, not of the matched type or property type, or
     * hidden at design time.
     */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType mainType = parameter.getMainType();
        // The root has a blank parent id and the entity name as both id and text.
        TreeNode root = new TreeNode("", mainType.getName(), mainType.getName());
        // An empty selection selects the header only; an entry is listed only when named
        // explicitly.
        boolean headSelected = parameter.getSelectedEntity().isEmpty()
                || parameter.getSelectedEntity().contains(mainType.getName());
        for (IDataEntityProperty prop : mainType.getProperties()) {
            // Collection properties are entries and never show as header fields, even when the
            // header is selected.
            if (prop instanceof DynamicCollectionProperty) {
                IDataEntityType entryType = ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType();
                if (parameter.getSelectedEntity().contains(prop.getName())) {
                    TreeNode entry = new TreeNode(root.getId(), prop.getName(), prop.getName());
                    for (IDataEntityProperty field : entryType.getProperties()) {
                        // Entry field ids carry the entry name: entry "items" and field "qty" give
                        // "items.qty"; the text stays "qty".
                        addField(parameter, entry, prop.getName() + ".", field);
                    }
                    // The entry node is added even when none of its fields pass the filters.
                    root.addChild(entry);
                }
            } else if (headSelected) {
                addField(parameter, root, "", prop);
            }
        }
        return root;
    }

    private static void addField(BillTreeBuildParameter parameter, TreeNode parent, String prefix, IDataEntityProperty prop) {
        // The primary key is recognized by the name "id", ignoring case.
        if ("id".equalsIgnoreCase(prop.getName()) && !parameter.isIncludePKField()) {
            return;
        }
        for (Class<?> forbidden : parameter.getForbidClassTypes()) {
            if (forbidden.isInstance(prop)) {
                return;
            }
        }
        if (parameter.getMatchedClassType() != null && !parameter.getMatchedClassType().isInstance(prop)) {
            return;
        }
        IDataEntityProperty matched = parameter.getMatchedProperty();
        // Property types are compared by identity.
        if (matched != null && matched.getPropertyType() != prop.getPropertyType()) {
            return;
        }
        if (parameter.isFormDisVisitField(prop)) {
            return;
        }
        parent.addChild(new TreeNode(parent.getId(), prefix + prop.getName(), prop.getName()));
    }
}
