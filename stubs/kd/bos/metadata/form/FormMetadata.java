// Stand-in for the platform's form metadata: its controls (Items, flat, linked by ParentId), the
// entity it is bound to, and its design map with the entity's beside it.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.MetaBuildContext;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata extends AbstractMetadata {
    private EntityMetadata entityMetadata;
    private MetaBuildContext buildContext;
    private FormAp rootAp;

    public List<ControlAp<?>> getItems() {
        return list("Items");
    }

    /** Items given whole (as the serializer does) fix the root control at once. */
    @Override
    public void setProperty(String name, Object value) {
        super.setProperty(name, value);
        if ("Items".equals(name)) {
            rootAp = null;
            getRootAp();
        }
    }

    /** The root control: the first form control of the items, kept once found. */
    public FormAp getRootAp() {
        for (int i = 0; rootAp == null && i < getItems().size(); i++) {
            if (getItems().get(i) instanceof FormAp) {
                rootAp = (FormAp) getItems().get(i);
            }
        }
        return rootAp;
    }

    public ControlAp<?> getItem(String id) {
        for (ControlAp<?> ap : getItems()) {
            if (id != null && id.equals(ap.getId())) {
                return ap;
            }
        }
        return null;
    }

    /** The designer's controls: each item in its map form. */
    public List<Map<String, Object>> builderDesgnerControls() {
        List<Map<String, Object>> controls = new ArrayList<>();
        getItems().forEach(ap -> controls.add(MetadataSerializer.toMap(ap)));
        return controls;
    }

    /** Links the flat items: each container's Items become the items whose ParentId is its Id. */
    public void createIndex() {
        for (ControlAp<?> ap : getItems()) {
            if (ap instanceof ContainerAp) {
                List<ControlAp<?>> children = new ArrayList<>();
                for (ControlAp<?> child : getItems()) {
                    if (ap.getId() != null && ap.getId().equals(child.getParentId())) {
                        children.add(child);
                    }
                }
                ap.setProperty("Items", children);
            }
        }
    }

    /** As createIndex(); the flag (rebuild) changes nothing here, the index is always built anew. */
    public void createIndex(boolean rebuild) {
        createIndex();
    }

    public String getEntityId() {
        return str("EntityId");
    }

    public void setEntityId(String entityId) {
        props.put("EntityId", entityId);
    }

    public void setSrcBizObjId(String srcBizObjId) {
        props.put("SrcBizObjId", srcBizObjId);
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public MetaBuildContext getBuildContext() {
        return buildContext;
    }

    public void setBuildContext(MetaBuildContext buildContext) {
        this.buildContext = buildContext;
    }

    /** The design map: {"formmeta": this form, "entitymeta": its bound entity when there is one}, in the language. */
    @Override
    public Map<String, Object> buildDesignMeta(String lang) {
        Map<String, Object> design = super.buildDesignMeta(lang);
        if (entityMetadata != null) {
            design.put("entitymeta", MetadataSerializer.toMap(entityMetadata));
            localizeDesign(design, "entitymeta", lang);
        }
        return design;
    }
}
