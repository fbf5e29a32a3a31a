/*
 * Turns a list of plugin maps into a comma-separated list of short plugin names, after sorting the
 * list in place by RowKey so the names follow row order.
 */
package kd.bos.designer.property.alias;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

public class PluginsConverter extends AbstractPropertyConverter {
	private static final String ROW_KEY = "RowKey";
	String localeId = "zh_CN";
	private static final String KINGSCRIPT_SUFFIX =".ts";
	
	@Override
	public Object convert(Object value) {
		if (!(value instanceof List) || ((List<?>) value).isEmpty()) {
			return null;
		}
		List<Map<String, Object>> ops = (List<Map<String, Object>>) value;
		sortPlugins(ops);
		StringBuilder alias = new StringBuilder();
		for (Map<String, Object> op : ops) {
			String className = op.get("ClassName") == null ? "" : op.get("ClassName").toString();
			// script plugins show their file name, Java plugins their simple class name
			if (className.endsWith(KINGSCRIPT_SUFFIX)){
				// For example, scripts/demo/hello.ts gives hello.ts and kd.bos.FooPlugin gives
				// FooPlugin; with no separator, lastIndexOf returns -1, so the whole name is kept.
				alias.append(alias.length() == 0 ? alias.toString() : ",").append(className.substring(className.lastIndexOf("/") + 1));
			} else {
				alias.append(alias.length() == 0 ? alias.toString() : ",").append(className.substring(className.lastIndexOf(".") + 1));
			}
		}
		return alias.toString();
	}

	/**
	 * Sorts ascending by RowKey; a blank or missing key counts as 0, and a present key must be an
	 * Integer or the cast throws. Collections.sort is stable, so equal keys keep their input
	 * order.
	 */
	private void sortPlugins(List<Map<String, Object>> plugins) {
		Collections.sort(plugins,new Comparator<Map<String, Object>>(){

			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				Integer rowkey1 = 0;
				Integer rowkey2 = 0;
				if (StringUtils.isNotBlank(o1.get(ROW_KEY))){
					rowkey1 = (Integer)o1.get(ROW_KEY);
				}
				if (StringUtils.isNotBlank(o2.get(ROW_KEY))){
					rowkey2 = (Integer)o2.get(ROW_KEY);
				}
				return rowkey1.compareTo(rowkey2);
			}
			
		});
	}
}
