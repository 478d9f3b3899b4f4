package kd.imc.irew.common.engine.impl.task;

import com.alibaba.fastjson.JSONObject;

public class FalseInvoiceSubmitSysService {

    public JSONObject submit(Object[] pks) {
        throw new UnsupportedOperationException();
    }
}
