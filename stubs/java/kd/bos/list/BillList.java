// Stand-in of the host platform (kd.bos): a list of an entity's records, with its filters, selection and focus.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class BillList extends Control {

    private final String entity;
    private final FilterParameter filterParameter = new FilterParameter();
    private final List<Object> selected = new ArrayList<>();
    private Object focusPk;

    public BillList(String key, IFormView view, String entity) {
        super(key, view);
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** The records the list shows: those that pass its filters and the filters it was opened with. */
    public List<DynamicObject> getRecords() {
        List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        return MemoryStore.load(entity, filters.toArray(new QFilter[0]));
    }

    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(pk);
        }
    }

    public void setFocus(Object pk) {
        focusPk = pk;
    }

    public Object getFocusRowPkId() {
        return focusPk;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : selected) {
            DynamicObject record = MemoryStore.loadSingle(pk, entity);
            if (record != null) {
                boolean named = record.getDynamicObjectType().getProperty("name") != null;
                rows.add(new ListSelectedRow(record.getPkValue(),
                        record.getDynamicObjectType().getProperty("number") != null ? record.getString("number") : null,
                        named ? record.getString("name") : null));
            }
        }
        return rows;
    }

    /** The page rows, as a person sees them after the plug-ins have packaged them. */
    public DynamicObjectCollection refresh() {
        return ((kd.bos.mvc.form.FormView) getView()).packageData(this);
    }
}
