// Stand-in of the host platform (kd.bos): what listens before a basedata field's list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
