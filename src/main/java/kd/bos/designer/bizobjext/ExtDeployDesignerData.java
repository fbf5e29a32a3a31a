/*
 * Makes saving through this designer data deploy an extension instead of writing metadata, by
 * handing the base class a writer whose save is replaced.
 */
package kd.bos.designer.bizobjext;

import java.util.Map;

import kd.bos.designer.dao.DesignerData;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataWriter;

/**
 * 轻扩展发布：设计器内容校验通过后，经 DesignerDataUtil.extDeploy 发布已暂存的扩展
 */
public class ExtDeployDesignerData extends DesignerData {

    /**
     * Only the first metadata's id is used and the draft flag is ignored; the deploy result map is
     * returned as the save result.
     */
    @Override
    protected MetadataWriter getMetadataWriter(String modelType) {
        return new MetadataWriter(modelType) {
            @Override
            public Map<String, Object> save(boolean isDraft, AbstractMetadata... metadatas) {
                return DesignerDataUtil.extDeploy(metadatas[0].getId());
            }
        };
    }
}
