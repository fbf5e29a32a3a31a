// Stand-in for the platform's entity serializer: JSON text read back into objects of a class-based type.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.clr.DataEntityType;

public class DataEntitySerializer {

    public static Object deSerializerFromString(String text, DataEntityType type) {
        return JSON.parseObject(text, type.getJavaClass());
    }
}
