/*
 * Compares the developer (ISV) recorded in a form's metadata before and after a save. check parses
 * the original metadata text into a map, reads both values through isv, and shows a localized tip
 * naming the old and new developer.
 */
package kd.bos.designer;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;

/**
 * After a save, tells the user when the saved form's developer (ISV) is no longer the one it was
 * opened with.
 */
public class MetaIsvCheck {

	/**
	 * Nothing happens without saved content or original text, and nothing is reported when the
	 * original had no ISV, so gaining a developer is silent while a removed one is shown as
	 * "null".
	 */
	@SuppressWarnings("unchecked")
	public static void check(IFormView view, Map<String, Object> content, String originMetadata) {
		if (content == null || StringUtils.isBlank(originMetadata)) {
			return;
		}
		Map<String, Object> origin = (Map<String, Object>) SerializationUtils.fromJsonString(originMetadata, Map.class);
		String originIsv = isv(origin);
		String isv = isv(content);
		if (StringUtils.isNotBlank(originIsv) && !originIsv.equals(isv)) {
			view.showTipNotification(String.format(ResManager.loadKDString("表单的开发商由%1$s变为%2$s。", "MetaIsvCheck_4",
					"bos-designer-plugin", new Object[0]), originIsv, isv));
		}
	}

	/**
	 * The ISV sits under the "formmeta" map as "Isv"; a missing map or key gives null.
	 */
	@SuppressWarnings("unchecked")
	private static String isv(Map<String, Object> meta) {
		Map<String, Object> formMeta = meta == null ? null : (Map<String, Object>) meta.get("formmeta");
		return formMeta == null ? null : (String) formMeta.get("Isv");
	}
}
