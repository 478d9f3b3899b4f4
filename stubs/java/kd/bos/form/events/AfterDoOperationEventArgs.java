// Stand-in of the host platform (kd.bos): an operation that has run.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {

    public AfterDoOperationEventArgs(Object source) {
        super(source);
    }
}
