package kd.imc.irew.common.engine.impl.task;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class FalseInvoiceQuerySysService {

    public JSONObject query(DynamicObject[] logs) {
        throw new UnsupportedOperationException();
    }
}
