// Stand-in for the platform's metadata log service: writes a log of a designer action and cleans old logs.
package kd.bos.service.metadata;

public interface MetadataLogService {
    void addMetaLog(String formId, String formNumber, int type, long fid, int metaType);

    void cleanLog();
}
