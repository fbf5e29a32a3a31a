/*
 * A plain mutable bean: the no-argument constructor and the setters fill it field by field, the
 * five-argument constructor fills everything but id, and each getter returns its field as stored.
 */
package kd.bos.designer.meta.log;

import java.util.Date;

/**
 * One metadata log version: who changed the form when, its version number and entry id, and the
 * logged metadata text.
 */
public class MetaLog{
    private long version;
    private String isv;
    private long operator;
    private Date operateTime;
    /**
     * Boxed, unlike version and operator, so it stays null until setId is called; code that reads
     * getId must expect null for entries built with the five-argument constructor.
     */
    private Long id;
    /**
     * Kept exactly as given; nothing here parses or checks the text.
     */
    private String xml;
    public MetaLog(){}

    /**
     * This constructor never sets id.
     */
    public MetaLog(long version, String isv, long operator, Date operateTime, String xml) {
        this.version = version;
        this.isv = isv;
        this.operator = operator;
        this.operateTime = operateTime;
        this.xml = xml;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public long getOperator() {
        return operator;
    }

    public void setOperator(long operator) {
        this.operator = operator;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
