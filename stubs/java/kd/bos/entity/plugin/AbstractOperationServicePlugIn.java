// Stand-in of the host platform (kd.bos): an operation plug-in.
package kd.bos.entity.plugin;

public abstract class AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
