/*
 * Base for the UI tests: before each test it empties the in-memory store, clears permission grants
 * and sets the request's user and org. Its helpers open forms, lists and stored records, find a
 * record's key by its number, and save records built from key, value pairs.
 */
package kd.imc.irew;

import org.junit.Before;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Opens forms through the stand-in host as a person would, on a fresh store. */
public abstract class HostTestCase {

    @Before
    public void resetHost() {
        MemoryStore.reset();
        PermissionServiceHelper.clearGrants();
        // Tests run as user 7 in org 1 unless they change this.
        RequestContext.get().setUserId("7");
        RequestContext.get().setOrgId(1L);
    }

    protected static FormShowParameter form(String formId, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Params come as key, value pairs, e.g. form("x", "a", 1) sets custom param a to 1; an odd
        // count fails on the missing value.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return parameter;
    }

    protected static FormView open(String formId, Object... params) {
        return FormView.open(form(formId, params));
    }

    protected static FormView openStored(String formId, Object pk) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return FormView.open(parameter);
    }

    protected static Object pkOf(String entity, String number) {
        // Uses the first record with that number and fails when none exists.
        return MemoryStore.load(entity, new QFilter("number", "=", number)).get(0).getPkValue();
    }

    protected static FormView openList(String entity) {
        return FormView.open(ShowFormHelper.createShowListForm(entity, false, 0));
    }

    /** A form whose open the licence refuses: created, then bound as if the open had gone through. */
    protected static FormView behindLicence(FormShowParameter parameter) {
        FormView view = FormView.create(parameter, null);
        view.bind();
        return view;
    }

    protected static DynamicObject save(String entity, Object... values) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        // Same pairing as form; the record is saved before it is returned, so tests can use its
        // key at once.
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        MemoryStore.save(record);
        return record;
    }
}
