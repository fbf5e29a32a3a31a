package kd.bos.designer;

import java.util.Map;

import kd.bos.form.control.FormDesigner;

/**
 * A sub-designer of the form designer (mobile form, PC list, mobile list): hands back what was
 * designed in it as a property set of the root form item, or a message that blocks the switch.
 */
public interface ISubDesginer {

	/**
	 * @return a property set map {itemId, metaType, propertyName, value}, a message (String) that
	 *         blocks, or false when the sub-designer holds nothing
	 */
	Object getReturnData(FormDesigner subdesigner, Map<String, Object> params);
}
