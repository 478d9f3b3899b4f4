package kd.imc.irew.common.engine.impl;

import java.util.List;

public class InvoiceUpdateService {

    public static void handledResult(List<String> serialNos) {
        throw new UnsupportedOperationException();
    }

    public static void delResult(List<String> serialNos) {
        throw new UnsupportedOperationException();
    }
}
