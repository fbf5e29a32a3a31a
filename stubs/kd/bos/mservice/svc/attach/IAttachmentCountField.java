// Stand-in for the platform's attachment count field contract: its column.
package kd.bos.mservice.svc.attach;

public interface IAttachmentCountField {
    String getFieldName();
}
