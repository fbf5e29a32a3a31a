// Stand-in for the platform's options of a form field tree: the entity field tree's options, the entity named by id.
package kd.bos.metadata.treebuilder;

public class FormFieldTreeBuildOption extends EntityFieldTreeBuildOption {
    public void setCurrentEntityId(String entityId) {
        setCurrentEntity(entityId);
    }
}
