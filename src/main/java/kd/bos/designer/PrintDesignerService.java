package kd.bos.designer;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.IFormDesignService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * The print template design service of the form designer, created by name.
 */
public class PrintDesignerService implements IFormDesignService {

	/** A template may be edited in the organization that created it (bos_formmeta "createorg"), or when none is kept. */
	@Override
	public boolean isCanEditTpl(String tplId) {
		// A null id, or no record found, counts as no creating organization, so editing is
		// allowed.
		DynamicObject tpl = tplId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(tplId, "bos_formmeta", "createorg");
		Object org = tpl == null ? null : tpl.get("createorg");
		// Compared as text so the ids need not share a type: Long 100 and "100" match.
		return org == null || String.valueOf(org).equals(String.valueOf(RequestContext.get().getOrgId()));
	}

	/** The address that prints the form's data with the template. */
	@Override
	public String preview(String pageId, String formId, String tplKey) {
		// Without a form or a template there is no address.
		if (formId == null || tplKey == null) {
			return null;
		}
		return UrlService.getDomainContextUrl() + "/print/preview?pageId=" + pageId + "&formId=" + formId + "&tplKey=" + tplKey;
	}

	@Override
	public void beforeSave(Map<String, Object> content) {
	}

	@Override
	public void afterSave(Map<String, Object> content) {
	}
}
