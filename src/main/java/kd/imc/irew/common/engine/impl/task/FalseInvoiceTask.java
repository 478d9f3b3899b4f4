package kd.imc.irew.common.engine.impl.task;

public class FalseInvoiceTask implements Runnable {

    @Override
    public void run() {
        throw new UnsupportedOperationException();
    }
}
