// Stand-in of the host platform (kd.bos): a transaction handle; nothing is rolled back here.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
