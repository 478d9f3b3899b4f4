// Stand-in of the host platform (kd.bos): transactions.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
