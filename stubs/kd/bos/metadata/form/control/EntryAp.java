// Stand-in for the platform's entry grid control: the entry it shows and its paging.
package kd.bos.metadata.form.control;

import java.util.List;

import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.rule.FormRule;

public class EntryAp extends ContainerAp<Object> {
    public String getEntryId() {
        return str("EntryId");
    }

    public EntryEntity getEntry() {
        return (EntryEntity) props.get("Entry");
    }

    public List<FormRule> getRules() {
        return list("Rules");
    }

    public int getPageRow() {
        return num("PageRow");
    }

    public String getMaxPageRow() {
        return str("MaxPageRow");
    }

    public boolean isSplitPage() {
        return bool("SplitPage");
    }
}
