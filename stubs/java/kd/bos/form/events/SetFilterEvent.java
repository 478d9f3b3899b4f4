// Stand-in of the host platform (kd.bos): a list column's filter being set.
package kd.bos.form.events;

public class SetFilterEvent {
}
