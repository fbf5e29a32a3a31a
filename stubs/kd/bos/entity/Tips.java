// Stand-in for the platform's tips of a control: type, title, content and when they show.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private String type;
    private LocaleString title;
    private LocaleString content;
    private String triggerType;

    public Tips() {
    }

    /**
     * This stub ignores showIcon and config; the platform's Tips keeps both.
     */
    public Tips(String type, LocaleString title, LocaleString content, boolean showIcon, Object config) {
        this.type = type;
        this.title = title;
        this.content = content;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }
}
