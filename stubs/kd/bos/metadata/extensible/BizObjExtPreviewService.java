// Stand-in for the platform's light extension preview: the test mode (which extension's saved data the
// metadata reader reads) and the test runtime metadata built from that data.
package kd.bos.metadata.extensible;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.dataentity.utils.OrmUtils;

public class BizObjExtPreviewService {
    private static final ThreadLocal<String> TEST_ID = new ThreadLocal<>();

    public static void startTestMode(String id) {
        TEST_ID.set(id);
    }

    public static void endTestMode() {
        TEST_ID.remove();
    }

    public static boolean isTestMode(String id) {
        return id != null && id.equals(TEST_ID.get());
    }

    /** Builds the extension's form and entity from its saved data into the runtime metadata. */
    public static void buildTestRuntimeMeta(String id) {
        startTestMode(id);
        try {
            MetadataReader reader = new MetadataReader();
            for (Class<?> type : new Class<?>[] { DesignFormMeta.class, DesignEntityMeta.class }) {
                AbstractMetadata m = reader.readMeta(id, OrmUtils.getDataEntityType(type), true);
                if (m != null) {
                    MetadataDao.putRuntime(m);
                }
            }
        } finally {
            endTestMode();
        }
    }
}
