// Stand-in for the platform's operation log entry: an application log entry with an operation name, status, key word and description.
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {
    private String opNumber;
    private String status;
    private String keyWord;

    public void setOpName(String opNumber, MultiLangEnumBridge name) {
        this.opNumber = opNumber;
        setOpName(name.loadKDString());
    }

    public String getOpNumber() {
        return opNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public void setOpDesc(MultiLangEnumBridge desc, String[] args) {
        setOpDescription(String.format(desc.loadKDString(), (Object[]) args));
    }
}
