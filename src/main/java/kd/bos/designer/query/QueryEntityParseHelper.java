package kd.bos.designer.query;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.entity.QueryEntity;

/**
 * Field trees and field look-ups of query data sources. A tree node id is the property path a picker
 * returns: "alias.field", "alias.entry.field", with the entities joined to an entity below it.
 */
public class QueryEntityParseHelper {

    /**
     * Static helpers only; never instantiated.
     */
    private QueryEntityParseHelper() {
    }

    /**
     * The property of a select field: the query entity's own property of that alias, else the field
     * of the joined entity its first segment names, else the field of the main entity; null when
     * none resolves.
     */
    public static IDataEntityProperty getFieldProperty(QuerySelectField selectField, DataEntityPropertyCollection properties,
            QueryEntity queryEntity) {
        String alias = selectField.getAlias();
        // The exact alias is tried first, so a dotted alias the query entity owns itself is not
        // split. properties may be null.
        if (properties != null && properties.containsKey(alias)) {
            return properties.get(alias);
        }
        // Splits at the first dot only: "j1.entry.qty" gives "j1" and "entry.qty". An alias
        // without a dot gives one part, so no join matches.
        String[] parts = alias.split("\\.", 2);
        for (JoinEntity join : queryEntity.getJoinEntitys()) {
            // The first join whose alias equals the first segment wins. Its remaining path is
            // resolved in that joined entity.
            if (parts.length > 1 && parts[0].equals(join.getAlias())) {
                return fieldProp(join.getEntityName(), parts[1]);
            }
        }
        // A first segment that names no join is kept, and the whole alias is resolved against the
        // main entity.
        return fieldProp(queryEntity.getEntityName(), alias);
    }

    private static IDataEntityProperty fieldProp(String entityNumber, String path) {
        FilterField field = FilterField.create(EntityMetadataCache.getDataEntityType(entityNumber), path);
        // A path that does not resolve yields no FilterField, and null is returned for it.
        return field == null ? null : field.getFieldProp();
    }

    /**
     * The field tree of the main entity (its node id is its alias, or its number when no join tree
     * is given) with each joined entity nested below the entity it is joined to. Primary keys are
     * listed when the parameter includes them and isShowId is set; a base data field node's id ends
     * with baseDataSuffix (".id" picks the referenced row's key).
     */
    public static TreeNode buildBillTreeNodes(QueryEntityTreeBuildParameter parameter, boolean isShowId, String baseDataSuffix) {
        MainEntityType mainType = parameter.getMainType();
        List<QueryEntityTreeNode> relations = parameter.getRelationTree();
        // With no join tree, the main entity's number is its node id. Otherwise the first node is
        // taken to be the main entity.
        String mainAlias = relations.isEmpty() ? mainType.getName() : relations.get(0).getEntityAlias();
        TreeNode root = entityNode(mainType, mainAlias, parameter.isIncludePKField() && isShowId, baseDataSuffix);
        root.setIsOpened(true);
        if (!relations.isEmpty()) {
            addJoined(root, relations.get(0).getEntityAlias(), relations, parameter.isIncludePKField() && isShowId,
                    baseDataSuffix, new HashSet<>());
        }
        return root;
    }

    private static void addJoined(TreeNode parentNode, String parentAlias, List<QueryEntityTreeNode> relations,
            boolean showId, String suffix, Set<String> done) {
        // An alias already expanded gets no joined entities again. A repeated alias still gets its
        // own node and fields, and a cycle in the join tree ends here.
        if (!done.add(parentAlias)) {
            return;
        }
        for (QueryEntityTreeNode node : relations) {
            // Every node carrying this alias contributes its children. A node with no child list
            // adds nothing.
            if (!parentAlias.equals(node.getEntityAlias()) || node.getChildList() == null) {
                continue;
            }
            for (QueryEntityTreeNode child : node.getChildList()) {
                // A child without a number or alias can be neither looked up nor given an id.
                if (child.getEntityNumber() == null || child.getEntityAlias() == null) {
                    continue;
                }
                TreeNode childNode = entityNode(EntityMetadataCache.getDataEntityType(child.getEntityNumber()),
                        child.getEntityAlias(), showId, suffix);
                childNode.setParentid(parentNode.getId());
                parentNode.addChild(childNode);
                addJoined(childNode, child.getEntityAlias(), relations, showId, suffix, done);
            }
        }
    }

    private static TreeNode entityNode(MainEntityType type, String alias, boolean showId, String suffix) {
        // Entity nodes start with an empty parent id. A joined entity's parent is set by the
        // caller.
        TreeNode node = new TreeNode("", alias, alias);
        addFields(node, alias + ".", type.getProperties(), showId, suffix);
        return node;
    }

    private static void addFields(TreeNode parent, String prefix, DataEntityPropertyCollection properties, boolean showId,
            String suffix) {
        for (IDataEntityProperty p : properties) {
            if (p instanceof PKFieldProp && !showId) {
                continue;
            }
            // "x_id" is hidden when "x" also exists, e.g. "customer_id" next to "customer". A lone
            // "x_id" is kept.
            if (p.getName().endsWith("_id") && properties.containsKey(p.getName().substring(0, p.getName().length() - 3))) {
                continue;
            }
            LocaleString caption = p.getDisplayName();
            String text = caption == null ? p.getName() : caption.toString();
            if (p instanceof EntryProp) {
                // The entry node's id is "alias.entry", and its fields become "alias.entry.field"
                // below it.
                TreeNode entry = new TreeNode(parent.getId(), prefix + p.getName(), text);
                addFields(entry, prefix + p.getName() + ".", ((EntryProp) p).getItemType().getProperties(), showId, suffix);
                parent.addChild(entry);
            } else {
                // Only base data fields get the suffix, and only when one is given:
                // "alias.customer" plus ".id" gives "alias.customer.id".
                String id = prefix + p.getName() + (p instanceof IBasedataField && suffix != null ? suffix : "");
                parent.addChild(new TreeNode(parent.getId(), id, text));
            }
        }
    }
}
