// Stand-in for the platform's design rows of a designer's content: the form's and entity's rows and their language rows, as JSON text.
package kd.bos.metadata;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;

public class DesignerMetas {
    private DesignFormMeta designFormMeta;
    private DesignEntityMeta designEntityMeta;
    private List<DesignFormMetaL> designFormMetaL = new ArrayList<>();
    private List<DesignEntityMetaL> designEntityMetaL = new ArrayList<>();

    public void setItems(List<AbstractDesignMeta> items) {
        for (AbstractDesignMeta item : items) {
            if (item instanceof DesignFormMeta) {
                designFormMeta = (DesignFormMeta) item;
            } else if (item instanceof DesignEntityMeta) {
                designEntityMeta = (DesignEntityMeta) item;
            }
        }
    }

    public String toJsonString() {
        return JSON.toJSONString(this);
    }

    public static DesignerMetas fromJsonString(String text) {
        return JSON.parseObject(text, DesignerMetas.class);
    }

    public DesignFormMeta getDesignFormMeta() {
        return designFormMeta;
    }

    public void setDesignFormMeta(DesignFormMeta designFormMeta) {
        this.designFormMeta = designFormMeta;
    }

    public DesignEntityMeta getDesignEntityMeta() {
        return designEntityMeta;
    }

    public void setDesignEntityMeta(DesignEntityMeta designEntityMeta) {
        this.designEntityMeta = designEntityMeta;
    }

    public List<DesignFormMetaL> getDesignFormMetaL() {
        return designFormMetaL;
    }

    public void setDesignFormMetaL(List<DesignFormMetaL> designFormMetaL) {
        this.designFormMetaL = designFormMetaL;
    }

    public List<DesignEntityMetaL> getDesignEntityMetaL() {
        return designEntityMetaL;
    }

    public void setDesignEntityMetaL(List<DesignEntityMetaL> designEntityMetaL) {
        this.designEntityMetaL = designEntityMetaL;
    }
}
