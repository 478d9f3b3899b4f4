// Stand-in of the host platform (kd.bos): what listens to entry row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
