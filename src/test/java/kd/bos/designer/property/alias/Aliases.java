package kd.bos.designer.property.alias;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;

/** Gives an alias as the designer page does: the factory's converter, its context, then convert. */
final class Aliases {
    private Aliases() {
    }

    /** context and value are JSON (single quotes allowed), handed on as plain lists and maps. */
    static Object alias(String formId, String context, String value) {
        IPropertyConverter converter = PropertyConverterFactory.create(formId);
        // The converter gets its context first, then the model type, and only then converts the
        // value, the same order the designer page uses.
        converter.setContext(SerializationUtils.plain(JSON.parse(context)), "F1");
        converter.setModelType("BillFormModel");
        return converter.convert(SerializationUtils.plain(JSON.parse(value)));
    }
}
