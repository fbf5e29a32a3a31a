// Stand-in for the platform's root control of a bill form: the list and mobile metadata it carries.
package kd.bos.metadata.form;

public class BillFormAp extends FormAp {
    public void setListMeta(FormMetadata meta) {
        props.put("ListMeta", meta);
    }

    public FormMetadata getListMeta() {
        return (FormMetadata) props.get("ListMeta");
    }

    public void setMobMeta(FormMetadata meta) {
        props.put("MobMeta", meta);
    }

    public FormMetadata getMobMeta() {
        return (FormMetadata) props.get("MobMeta");
    }

    public void setMobListMeta(FormMetadata meta) {
        props.put("MobListMeta", meta);
    }

    public FormMetadata getMobListMeta() {
        return (FormMetadata) props.get("MobListMeta");
    }
}
