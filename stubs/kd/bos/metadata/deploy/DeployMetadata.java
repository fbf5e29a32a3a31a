// Stand-in for the platform's deploy package of a form: its id, version and design rows, read from and
// written to the deploy text (a JSON array of the metadata's map forms).
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMeta;

public class DeployMetadata {
    private String id;
    private String masterId;
    private long version;
    private final List<AbstractDesignMeta> designMetas = new ArrayList<>();

    /** Reads a deploy text: one design row for each map form, the package's id that of the first. */
    public static DcBinder getDCBinder() {
        return new DcBinder(text -> {
            DeployMetadata deploy = new DeployMetadata();
            JSONArray metas = JSON.parseObject("{\"m\":" + text + "}", Feature.OrderedField).getJSONArray("m");
            for (int i = 0; i < metas.size(); i++) {
                JSONObject m = metas.getJSONObject(i);
                AbstractDesignMeta row = "EntityMetadata".equals(m.getString("_Type_")) ? new DesignEntityMeta() : new DesignFormMeta();
                row.setId(m.getString("Id"));
                row.setKey(m.getString("Key"));
                row.setDataXml(m.toJSONString());
                if (row instanceof DesignFormMeta) {
                    ((DesignFormMeta) row).setModifierId(m.getString("ModifierId"));
                    ((DesignFormMeta) row).setModifyDate(m.getDate("ModifyDate"));
                }
                deploy.designMetas.add(row);
            }
            deploy.id = metas.getJSONObject(0).getString("Id");
            deploy.masterId = metas.getJSONObject(0).getString("MasterId");
            return deploy;
        });
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMasterId() {
        return masterId;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public List<AbstractDesignMeta> getDesignMetas() {
        return designMetas;
    }

    /** The deploy text of the design rows. */
    public DeployFile toDeployFile(String path) {
        List<Map<String, Object>> metas = new ArrayList<>();
        for (AbstractDesignMeta row : designMetas) {
            metas.add(JSON.parseObject(row.getDataXml(), Feature.OrderedField));
        }
        return new DeployFile(JSON.toJSONString(metas));
    }
}
