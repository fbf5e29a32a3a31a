// Stand-in for the platform's parent field of a tree basedata: a basedata field on its own entity.
package kd.bos.metadata.entity.businessfield;

public class ParentBasedataField extends BasedataField {
}
