// Stand-in of the host platform (kd.bos): the host's part of opening one form, as an example. It
// sets the request context, opens the form whose id it is given (irew_engine by default) through
// the stand-in runtime and prints what the form shows.
package kd.bos.mvc;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class HostExample {

    public static void main(String[] args) {
        RequestContext.get().setUserId("1");
        RequestContext.get().setOrgId(1L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(args.length > 0 ? args[0] : "irew_engine");
        FormView view = FormView.open(parameter);
        System.out.println("form: " + parameter.getFormId() + " (" + parameter.getFormName() + ")");
        System.out.println("opened: " + view.isOpened());
        for (IDataEntityProperty property : view.getType().getProperties()) {
            if (view.isOpened() && view.isVisible(property.getName())) {
                System.out.println("  " + property.getDisplayName() + " [" + property.getName() + "] = "
                        + view.getModel().getValue(property.getName()));
            }
        }
        view.getNotifications().forEach(n -> System.out.println("shows " + n));
    }
}
