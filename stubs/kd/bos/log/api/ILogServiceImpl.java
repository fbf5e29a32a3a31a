// Stand-in for the platform's application log service: each log entry is stored as a row of "bos_log".
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.MemoryStore;

public class ILogServiceImpl implements ILogService {
    @Override
    public void addLog(AppLogInfo info) {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add((JSONObject) JSON.toJSON(info));
        MemoryStore.get().load("bos_log", rows);
    }
}
