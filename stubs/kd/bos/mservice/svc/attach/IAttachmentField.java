// Stand-in for the platform's attachment field contract: the table that holds the attachments.
package kd.bos.mservice.svc.attach;

public interface IAttachmentField {
    String getTableName();
}
