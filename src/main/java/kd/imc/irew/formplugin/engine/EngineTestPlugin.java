/*
 * Form plugin whose buttonap1 click runs one audit scheme by hand. It takes the scheme picked in
 * basedatafield1, loads the full irew_scheme record, passes it to a new InputInvoiceAuditService
 * and then shows a success tip.
 */
package kd.imc.irew.formplugin.engine;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.irew.common.engine.InvoiceAuditService;
import kd.imc.irew.common.engine.impl.InputInvoiceAuditService;

public class EngineTestPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("buttonap","buttonap1");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String clickKey = control.getKey();
        if ("buttonap1".equals(clickKey)) {

            DynamicObject basedatafield1 = (DynamicObject) getModel().getValue("basedatafield1");
            // If no scheme is picked, only a tip is shown and nothing runs.
            if (ObjectUtils.isEmpty(basedatafield1)){
                getView().showTipNotification(ResManager.loadKDString("请选择方案。","EngineTestPlugin_0","imc-irew-formplugin",new Object[0]));
                return;
            }

            // Only the picked value's id is used, and the scheme is reloaded by that id against
            // the irew_scheme type so executeScheme gets the stored record.
            Object id = basedatafield1.get("id");
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("irew_scheme");

            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(id, type);

            InvoiceAuditService checkService = new InputInvoiceAuditService();
            // The success tip appears whenever executeScheme returns without throwing.
            checkService.executeScheme(scheme,"1",null,null);
            getView().showSuccessNotification(ResManager.loadKDString("操作成功","EngineTestPlugin_1","imc-irew-formplugin",new Object[0]));
        }
    }
}
