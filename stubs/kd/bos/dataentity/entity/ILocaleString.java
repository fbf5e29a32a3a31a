// Stand-in for the platform's multi-language text contract: texts by language id and the current one.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();
}
