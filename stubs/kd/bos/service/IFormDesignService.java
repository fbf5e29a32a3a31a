// Stand-in for the platform's print template design service interface, implemented by the project.
package kd.bos.service;

import java.util.Map;

public interface IFormDesignService {
    boolean isCanEditTpl(String tplId);

    String preview(String pageId, String formId, String tplKey);

    void beforeSave(Map<String, Object> content);

    void afterSave(Map<String, Object> content);
}
