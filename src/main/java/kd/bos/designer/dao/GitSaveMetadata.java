package kd.bos.designer.dao;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.util.DevportalCommonUtil;

/**
 * Pushes saved metadata to the Git repository of its app when the apps are kept in Git.
 */
public class GitSaveMetadata {

    /**
     * Nothing to do when the apps are not kept in Git. A Git-kept app needs a Git session; this
     * build has no Git client, so such a save is refused with an error the callers log.
     */
    public void saveMetadataToRepository(String gitSessionId, String appId, String metaId, String type) {
        if (!DevportalCommonUtil.isGitManageType()) {
            return;
        }
        // Reached on every save of a Git-kept app; the localized message carries the app and
        // metadata ids.
        throw new KDException(BosErrorCode.bOS, String.format(ResManager.loadKDString("应用%s的元数据%s无法提交到Git仓库。",
                "GitSaveMetadata_0", "bos-designer-plugin"), appId, metaId));
    }
}
