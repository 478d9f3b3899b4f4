// Stand-in of the host platform (kd.bos): the form runtime. Opening a form reads its metadata,
// creates its plug-ins and fires the host's events in order; the view keeps what a person would
// see. Its "client side" methods do what a person's clicks do in the host.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class FormView implements IFormView {

    protected final FormShowParameter parameter;
    protected final JSONObject meta;
    protected final MainEntityType type;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private AbstractFormDataModel model;
    private FormView parent;
    private FormView shownForm;
    private Object returnData;
    private boolean opened;
    private boolean closed;

    protected FormView(FormShowParameter parameter, String metaName) {
        this.parameter = parameter;
        this.meta = EntityMetadataCache.getFormMeta(metaName);
        MainEntityType metaType = EntityMetadataCache.getDataEntityType(metaName);
        this.type = metaType == null || this instanceof ListView ? new MainEntityType(parameter.getFormId()) : metaType;
        if (meta != null) {
            if (parameter.getAppId() == null) {
                parameter.setAppId(meta.getString("app"));
            }
            parameter.setFormName(meta.getString("caption"));
        }
    }

    /** Opens a form as the host does; a form whose open is cancelled shows why and stays closed. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = create(parameter, parent);
        if (view.preOpen()) {
            view.bind();
        }
        return view;
    }

    /** Creates the view and its plug-ins: setView, initialize, registerListener. */
    public static FormView create(FormShowParameter parameter, FormView parent) {
        parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(plain(parameter.getCustomParams()))));
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter)
                : new FormView(parameter, parameter.getFormId());
        view.parent = parent;
        view.model = new AbstractFormDataModel(view.type, args -> view.plugins.forEach(p -> p.propertyChanged(args)));
        view.createControls();
        JSONArray classes = view.meta == null ? null : view.meta.getJSONArray(view instanceof ListView ? "listPlugins" : "plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) newInstance(classes.getString(i));
            plugin.setView(view);
            view.plugins.add(plugin);
        }
        view.plugins.forEach(AbstractFormPlugin::initialize);
        view.plugins.forEach(p -> p.registerListener(new EventObject(view)));
        return view;
    }

    /** preOpenForm: false when a plug-in cancelled the open. */
    public boolean preOpen() {
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(this);
        plugins.forEach(p -> p.preOpenForm(args));
        if (args.isCancel()) {
            notify("message", args.getCancelMessage());
        }
        return !args.isCancel();
    }

    /** New data (or the stored record), then beforeBindData and afterBindData. */
    public void bind() {
        bind(null);
    }

    /** As bind, a copied record taking the place of the new data. */
    private void bind(DynamicObject copied) {
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        if (pk != null || copied != null) {
            model.setDataEntity(copied != null ? copied : MemoryStore.loadSingle(pk, type.getName()));
        } else {
            model.setDataEntity(new DynamicObject(type));
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
        }
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
        opened = true;
    }

    private void createControls() {
        for (IDataEntityProperty property : type.getProperties()) {
            addFieldControl(property);
            if (property instanceof EntryProp) {
                ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties().forEach(this::addFieldControl);
            }
        }
        JSONObject declared = meta == null ? null : meta.getJSONObject("controls");
        for (String key : declared == null ? new ArrayList<String>() : declared.keySet()) {
            String kind = declared.getString(key);
            controls.put(key, "Button".equals(kind) ? new Button(key, this) : "TreeView".equals(kind) ? new TreeView(key, this)
                    : "BillList".equals(kind) ? new BillList(key, this, meta.getString("listEntity")) : new Control(key, this));
        }
    }

    private void addFieldControl(IDataEntityProperty property) {
        String key = property.getName();
        controls.put(key, property instanceof TextProp ? new TextEdit(key, this) : property instanceof ComboProp ? new ComboEdit(key, this)
                : property instanceof BasedataProp || property instanceof MulBasedataProp ? new BasedataEdit(key, this)
                : new FieldEdit(key, this));
    }

    protected void putControl(Control control) {
        controls.put(control.getKey(), control);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }

    /** Custom params travel as JSON: a record becomes the map of its values. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", record.getPkValue());
            record.getDynamicObjectType().getProperties().forEach(p -> map.put(p.getName(), plain(record.get(p.getName()))));
            return map;
        } else if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        } else if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        return value;
    }

    // ---- IFormView ----

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showForm(FormShowParameter child) {
        shownForm = open(child, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        closed = true;
        if (parameter.getCloseCallBack() != null && parent != null) {
            parameter.getCloseCallBack().getPlugin().closedCallBack(
                    new ClosedCallBackEvent(parameter.getCloseCallBack(), parameter.getCloseCallBack().getActionId(), returnData));
        }
    }

    @Override
    public void setVisible(Boolean isVisible, String... keys) {
        Arrays.stream(keys).forEach(k -> visible.put(k, isVisible));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Arrays.stream(keys).forEach(k -> enabled.put(k, enable));
    }

    /**
     * This does nothing in this stub. In the host, updateView sends the control's current value
     * and state to the client so the page shows it.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip", message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        // This stub ignores the duration. In the host, the duration sets how long the tip stays on
        // screen.
        notify("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error", message);
    }

    @Override
    public void showMessage(String message) {
        notify("message", message);
    }

    private void notify(String kind, String message) {
        notifications.add(kind + ": " + message);
    }

    // ---- what a person sees ----

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    /** Each notification as "kind: text", kind being tip, success, error, message or warning. */
    public List<String> getNotifications() {
        return notifications;
    }

    public FormView getShownForm() {
        return shownForm;
    }

    public Object getReturnData() {
        return returnData;
    }

    public MainEntityType getType() {
        return type;
    }

    public <T extends AbstractFormPlugin> T getPlugin(Class<T> pluginClass) {
        return plugins.stream().filter(pluginClass::isInstance).map(pluginClass::cast).findFirst().orElse(null);
    }

    // ---- client side: what a person's clicks do ----

    /** Clicks a control: beforeClick may cancel, then click. */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        listeners.forEach(l -> l.beforeClick(before));
        if (!before.isCancel()) {
            listeners.forEach(l -> l.click(new EventObject(control)));
        }
    }

    /**
     * Clicks a toolbar item: beforeItemClick may cancel, then itemClick, then the host's new-entry
     * operation adds a row to the entry that the metadata binds the item to; false when cancelled.
     */
    public boolean clickItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        plugins.forEach(p -> p.beforeItemClick(before));
        if (!before.isCancel()) {
            plugins.forEach(p -> p.itemClick(new ItemClickEvent(this, itemKey)));
            JSONObject newEntryItems = meta == null ? null : meta.getJSONObject("newEntryItems");
            if (newEntryItems != null && newEntryItems.containsKey(itemKey)) {
                model.createNewEntryRow(newEntryItems.getString(itemKey));
            }
        }
        return !before.isCancel();
    }

    /** Types a value into a field; for an entry field, into the given row, which gets the focus. */
    public void type(String key, Object value, int row) {
        if (model.getEntryOf(key) != null) {
            model.setEntryCurrentRowIndex(model.getEntryOf(key).getName(), row);
        }
        model.setValue(key, value, row);
    }

    public void type(String key, Object value) {
        model.setValue(key, value);
    }

    public void focusRow(String entry, int row) {
        model.setEntryCurrentRowIndex(entry, row);
    }

    /**
     * Opens a basedata field's list (beforeF7Select first) and gives the rows it lists; choosing
     * some of those rows by pk sets the field.
     */
    public List<DynamicObject> f7(String key, int row, Object... chosenPks) {
        IDataEntityProperty property = model.getProperty(key);
        String baseEntity = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
                : ((MulBasedataProp) property).getBaseEntityId();
        ListShowParameter list = ShowFormHelper.createShowListForm(baseEntity, true, 0);
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, row, list);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        filters.addAll(list.getListFilterParameter().getQFilters());
        List<DynamicObject> rows = MemoryStore.load(baseEntity, filters.toArray(new QFilter[0]));
        if (chosenPks.length > 0) {
            List<Object> chosen = new ArrayList<>();
            rows.stream().filter(r -> Arrays.stream(chosenPks).anyMatch(pk -> QFilter.compare(pk, r.getPkValue()) == 0))
                    .forEach(r -> chosen.add(r.getPkValue()));
            type(key, property instanceof MulBasedataProp ? chosen : chosen.isEmpty() ? null : chosen.get(0), row);
        }
        return rows;
    }

    public void clickNode(String treeKey, String nodeId) {
        TreeView tree = getControl(treeKey);
        new ArrayList<>(tree.getTreeNodeClickListeners()).forEach(l -> l.treeNodeClick(new TreeNodeEvent(tree, nodeId)));
    }

    public void doubleClickNode(String treeKey, String nodeId) {
        TreeView tree = getControl(treeKey);
        for (TreeNodeClickListener listener : new ArrayList<>(tree.getTreeNodeClickListeners())) {
            listener.treeNodeDoubleClick(new TreeNodeEvent(tree, nodeId));
        }
    }

    public void checkNode(String treeKey, String nodeId, boolean checked) {
        TreeView tree = getControl(treeKey);
        tree.getTreeState().setChecked(nodeId, checked);
        for (TreeNodeCheckListener listener : new ArrayList<>(tree.getTreeNodeCheckListeners())) {
            listener.treeNodeCheck(new TreeNodeCheckEvent(tree, nodeId, checked));
        }
    }

    /** Selects rows of the form's bill list. */
    public void selectRows(Object... pks) {
        ((BillList) getControl("billlistap")).select(pks);
    }

    /** Clicks a hyperlink cell of the bill list on the row with that pk. */
    public void clickHyperLink(String fieldName, Object pk) {
        BillList list = getControl("billlistap");
        list.setFocus(pk);
        // In this stub the row index is always 0, whereas the host passes the index of the clicked
        // row. Here a plug-in finds the clicked row through the list's focus pk, which is set just
        // above.
        HyperLinkClickArgs args = new HyperLinkClickArgs(fieldName, 0);
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
    }

    /** The bill list's page rows, after beforePackageData. */
    public DynamicObjectCollection packageData(BillList list) {
        List<DynamicObject> records = list.getRecords();
        DynamicObjectCollection page = new DynamicObjectCollection(
                records.isEmpty() ? type : records.get(0).getDynamicObjectType(), null);
        page.addAll(records);
        BeforePackageDataEvent event = new BeforePackageDataEvent(list, page);
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).beforePackageData(event));
        return page;
    }

    /** Confirms a lookup list: the selected rows go back to the parent. */
    public void confirmLookup() {
        returnDataToParent(((BillList) getControl("billlistap")).getSelectedRows());
        close();
    }

    /**
     * Runs an operation: beforeDoOperation may cancel; save and delete change the store; on a list,
     * disable sets enable to "0" on the selected records and copy opens the form as a new record
     * holding the first selected record's values.
     */
    public boolean invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel() || ("save".equals(operateKey) && !save())) {
            return false;
        }
        String entity = this instanceof ListView ? ((ListView) this).getBillFormId() : type.getName();
        Object[] pks = this instanceof ListView ? ((ListView) this).getSelectedRows().getPrimaryKeyValues()
                : new Object[]{model.getDataEntity().getPkValue()};
        if ("delete".equals(operateKey)) {
            MemoryStore.delete(entity, pks);
        } else if ("disable".equals(operateKey) && this instanceof ListView) {
            for (Object pk : pks) {
                DynamicObject record = MemoryStore.loadSingle(pk, entity);
                record.set("enable", "0");
                MemoryStore.save(record);
            }
        } else if ("copy".equals(operateKey) && this instanceof ListView && pks.length > 0) {
            BaseShowParameter form = new BaseShowParameter();
            form.setFormId(entity);
            shownForm = create(form, this);
            if (shownForm.preOpen()) {
                shownForm.bind(MemoryStore.copyAsNew(pks[0], entity));
            }
        }
        plugins.forEach(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate)));
        return true;
    }

    private boolean save() {
        JSONObject opPlugins = meta == null ? null : meta.getJSONObject("opPlugins");
        JSONArray classes = opPlugins == null ? null : opPlugins.getJSONArray("save");
        DynamicObject record = model.getDataEntity();
        for (int i = 0; classes != null && i < classes.size(); i++) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) newInstance(classes.getString(i));
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            AddValidatorsEventArgs args = new AddValidatorsEventArgs();
            plugin.onAddValidators(args);
            for (AbstractValidator validator : args.getValidators()) {
                validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(record)});
                validator.validate();
                validator.getWarnings().forEach(w -> notify("warning", w));
                if (!validator.getErrors().isEmpty()) {
                    validator.getErrors().forEach(this::showErrorNotification);
                    return false;
                }
            }
        }
        MemoryStore.save(record);
        model.setDataChanged(false);
        showSuccessNotification("保存成功");
        return true;
    }
}
