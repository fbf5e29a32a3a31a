// Stand-in for the platform's assistant data field: its assistant type.
package kd.bos.metadata.entity.businessfield;

public class AssistantField extends BasedataField {
    public String getAsstTypeId() {
        return str("AsstTypeId");
    }
}
