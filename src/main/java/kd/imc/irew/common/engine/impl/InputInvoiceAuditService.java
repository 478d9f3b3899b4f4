/*
 * Finds the main-entity rows that a custom engine flags and turns them into audit results for a
 * scheme. Each data source is loaded with its own query conditions, the main entity first and then
 * the source entities in entry order. All relation and rule field paths are resolved before any
 * row is compared, so a bad configuration fails before matching. Each main row is then tried in a
 * depth-first search over combinations of source rows, and it is a hit when some combination meets
 * every relation and every rule. Scheme runs add date, condition and organization limits to
 * invoice engines, save new results in one batch and mark hit invoices as risk pending.
 */
package kd.imc.irew.common.engine.impl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.irew.common.engine.InvoiceAuditService;
import kd.imc.irew.common.query.QueryCondition;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 进项发票审计：按自定义引擎的数据源、关系、查询条件和校验规则查询命中的数据，按方案生成审核结果。
 */
public class InputInvoiceAuditService extends InvoiceAuditService {

    private static final Log LOGGER = LogFactory.getLog(InputInvoiceAuditService.class);
    private static final String INVOICE = "rim_invoice";
    /**
     * Value of a rule's data_source2 that marks the right side as constant values typed into the
     * rule, rather than a field of another data source.
     */
    private static final String FINAL_VALUE = "finalValue";

    @Override
    public List<DynamicObject> queryInvoices(DynamicObject engine, boolean checkOnly) {
        // Without a scheme there are no extra limits, so only the engine's own query conditions
        // filter the main entity.
        return queryInvoices(engine, checkOnly, new ArrayList<>());
    }

    @Override
    public void executeScheme(DynamicObject scheme, String executeType, Date startDate, Date endDate) {
        String checkType = scheme.getString("check_type");
        // Bill type numbers the scheme covers; they restrict engines only when the check type is 1
        // or 2.
        Set<String> entityTypes = scheme.getDynamicObjectCollection("mul_entity_type").stream()
                .map(v -> v.getString("fbasedataid.number")).collect(Collectors.toSet());
        List<DynamicObject> results = new ArrayList<>();
        // Every serial number hit by any engine, in first-seen order, including those that already
        // have a pending result; all of them are marked risk pending at the end.
        Set<String> serialNos = new LinkedHashSet<>();
        for (DynamicObject engineRow : scheme.getDynamicObjectCollection("engine_entry")) {
            // The entry only references the engine, so the full engine is loaded to read its
            // entries and flags; a missing reference or a disabled engine is skipped.
            DynamicObject engine = engineRow.getDynamicObject("engine") == null ? null
                    : BusinessDataServiceHelper.loadSingle(engineRow.getDynamicObject("engine").getPkValue(), "irew_engine");
            if (engine == null || !"1".equals(engine.getString("enable"))) {
                continue;
            }
            // 系统引擎的规则不在此配置，跳过
            if ("1".equals(engine.getString("source"))) {
                LOGGER.info("系统引擎{}不在此执行", engine.getString("number"));
                continue;
            }
            String mainEntity = engine.getString("basedatafield.number");
            if (("1".equals(checkType) || "2".equals(checkType)) && !entityTypes.contains(mainEntity)) {
                LOGGER.info("引擎{}的主实体{}不在方案的单据类型中", engine.getString("number"), mainEntity);
                continue;
            }
            // Scheme limits use invoice field names, so they apply only when the engine's main
            // entity is rim_invoice; other engines run with their own conditions alone.
            List<QFilter> scope = INVOICE.equals(mainEntity) ? schemeScope(scheme, checkType, startDate, endDate) : new ArrayList<>();
            for (DynamicObject hit : queryInvoices(engine, false, scope)) {
                // textOf gives null when the main entity has no serial_no field, so all such hits
                // share one null serial number.
                String serialNo = textOf(hit, "serial_no");
                serialNos.add(serialNo);
                // An unhandled result (status 0) for the same serial number and engine means the
                // risk is already open, so no second result is created; handled results do not
                // block a new one.
                boolean pending = !QueryServiceHelper.query("irew_audit_result", "id", new QFilter[]{
                        new QFilter("serial_no", QCP.equals, serialNo), new QFilter("customize_engine.id", QCP.equals, engine.getPkValue()),
                        new QFilter("handle_status", QCP.equals, "0")}).isEmpty();
                if (!pending) {
                    results.add(newResult(scheme, engine, hit, mainEntity, executeType));
                }
            }
        }
        // Results are saved in one batch after all engines have run, so an exception from any
        // engine's query saves nothing and changes no invoice status.
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
        InvoiceUpdateService.updateAuditStatus(serialNos, "1");
    }

    @Override
    public void executeScheme(DynamicObject scheme) {
        Date now = new Date();
        Calendar start = Calendar.getInstance();
        start.setTime(now);
        String dateRange = StringUtils.defaultString(scheme.getString("date_range"));
        // Lookback per date_range code: indexes 2 to 5 give 1, 3, 6 and 12 months; indexes 0 and 1
        // are never read because code 1 means seven days.
        int[] months = {0, 0, 1, 3, 6, 12};
        if ("1".equals(dateRange)) {
            start.add(Calendar.DAY_OF_YEAR, -7);
        } else if (dateRange.matches("[2-5]")) {
            start.add(Calendar.MONTH, -months[Integer.parseInt(dateRange)]);
        }
        // An empty date_range passes no start date, so only the upper bound of now applies; any
        // other code outside 1 to 5 leaves start equal to now. Runs from here are recorded with
        // execute type 2.
        executeScheme(scheme, "2", dateRange.isEmpty() ? null : start.getTime(), now);
        // The run time is stored only after executeScheme returns, so a failed run keeps the
        // previous time.
        scheme.set("last_excute_time", now);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /**
     * 方案对发票的限定：查询条件、开票日期范围，收票和入账环节的适用组织。
     */
    private static List<QFilter> schemeScope(DynamicObject scheme, String checkType, Date startDate, Date endDate) {
        List<QFilter> filters = new ArrayList<>();
        // 未选运算符的条件行不限定
        for (DynamicObject condition : scheme.getDynamicObjectCollection("condition_entity")) {
            // A row also needs a field key; keys are resolved against rim_invoice, so a key naming
            // an unknown invoice field throws instead of being ignored.
            if (StringUtils.isNotBlank(condition.getString("condition_key")) && condition.getDynamicObject("condition") != null) {
                filters.addAll(buildFilters(INVOICE, condition.getString("condition_key"),
                        operatorOf(condition.getDynamicObject("condition")), condition.getString("condition_val_hide")));
            }
        }
        // Both bounds are inclusive on issue_date.
        if (startDate != null) {
            filters.add(new QFilter("issue_date", QCP.large_equals, startDate));
        }
        if (endDate != null) {
            filters.add(new QFilter("issue_date", QCP.less_equals, endDate));
        }
        // For check types 3 and 4 the scheme's use organizations restrict invoices by org id;
        // types 1 and 2 restrict by bill type in executeScheme instead.
        if ("3".equals(checkType) || "4".equals(checkType)) {
            filters.add(new QFilter("org.id", QCP.in, scheme.getDynamicObjectCollection("mul_use_org").stream()
                    .map(v -> v.get("fbasedataid_id")).collect(Collectors.toList())));
        }
        return filters;
    }

    private static DynamicObject newResult(DynamicObject scheme, DynamicObject engine, DynamicObject hit, String mainEntity,
                                           String executeType) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("irew_audit_result");
        result.set("serial_no", textOf(hit, "serial_no"));
        result.set("invoice_no", textOf(hit, "invoice_no"));
        result.set("customize_engine", engine);
        result.set("scheme", scheme);
        result.set("risk_level", scheme.getString("chek_level"));
        result.set("execute_type", executeType);
        // Lists each main-entity display field as its name and values, e.g. "Amount: 100; Tax:
        // 13,6", where an entry field contributes one value per entry row.
        result.set("description", engine.getDynamicObjectCollection("queryfieldentity").stream()
                .filter(v -> mainEntity.equals(v.getString("query_entity")))
                .map(v -> v.getString("query_field_name") + ": " + values(hit, mainEntity + "." + v.getString("query_field")).stream()
                        .map(String::valueOf).collect(Collectors.joining(",")))
                .collect(Collectors.joining("; ")));
        // Status 0 with a zero handle count is the unhandled state that the pending check in
        // executeScheme looks for.
        result.set("handle_status", "0");
        result.set("handle_count", 0);
        return result;
    }

    /** 行中字段的文本值，实体没有该字段时为 null。 */
    private static String textOf(DynamicObject row, String key) {
        return row.getDynamicObjectType().getProperties().get(key) == null ? null : row.getString(key);
    }

    /**
     * 主实体中存在满足全部关系和校验规则的数据组合的行；scope 为主实体的附加过滤条件。
     */
    private List<DynamicObject> queryInvoices(DynamicObject engine, boolean checkOnly, List<QFilter> scope) {
        DynamicObject mainObject = engine.getDynamicObject("basedatafield");
        // The main entity is required because every data source is combined around its rows.
        if (mainObject == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择主实体", "InputInvoiceAuditService_0", "imc-irew-formplugin"));
        }
        String mainEntity = mainObject.getString("number");
        // Order matters: index 0 is always the main entity, and combine places the remaining
        // sources in this order.
        List<String> entities = new ArrayList<>();
        entities.add(mainEntity);
        for (DynamicObject source : engine.getDynamicObjectCollection("sourceentity")) {
            entities.add(source.getString("source_code"));
        }
        Map<String, List<DynamicObject>> rows = new HashMap<>();
        for (String entity : entities) {
            // Scope applies only to the main entity; copying it keeps the caller's list unchanged
            // when engine conditions are appended.
            List<QFilter> filters = new ArrayList<>(entity.equals(mainEntity) ? scope : new ArrayList<>());
            for (DynamicObject condition : engine.getDynamicObjectCollection("queryconfigentity")) {
                if (entity.equals(condition.getString("condition_entity"))) {
                    DynamicObject operator = condition.getDynamicObject("conditionbasedata");
                    // The configured field is stored with its entity prefix, which fieldOf strips
                    // before the field is resolved.
                    filters.addAll(buildFilters(entity, fieldOf(entity, condition.getString("entity_filed")),
                            operatorOf(operator), condition.getString("condition_val_hide")));
                }
            }
            // Every property of the entity is loaded so that relation, rule and description paths
            // can read any field later.
            String fields = entityType(entity).getProperties().stream().map(IDataEntityProperty::getName).collect(Collectors.joining(","));
            rows.put(entity, Arrays.asList(BusinessDataServiceHelper.load(entity, fields, filters.toArray(new QFilter[0]))));
        }
        DynamicObjectCollection relations = engine.getDynamicObjectCollection("relationentity");
        DynamicObjectCollection rules = engine.getDynamicObjectCollection("source_detail_entry");
        // Relation paths are resolved only to validate them: a path outside the engine's sources,
        // or naming a missing field, throws here before any row is compared.
        for (DynamicObject relation : relations) {
            resolve(relation.getString("main_entity_field"), entities);
            resolve(relation.getString("source_entity_field"), entities);
        }
        // Insertion order keeps rules in entry order; the resolved left property decides how
        // constant values are parsed.
        Map<DynamicObject, IDataEntityProperty> ruleFields = new LinkedHashMap<>();
        for (DynamicObject rule : rules) {
            IDataEntityProperty left = resolve(rule.getString("invoice_field2"), entities);
            ruleFields.put(rule, left);
            String operator = operatorOf(rule.getDynamicObject("conditionbasedata1"));
            if (!FINAL_VALUE.equals(rule.getString("data_source2"))) {
                resolve(rule.getString("data_source_field2"), entities);
            } else if (left instanceof DateTimeProp) {
                // Constant date values are parsed once so that a malformed date throws before
                // matching; the parsed values are discarded, and ruleHolds parses them again for
                // each check.
                finalValues(rule).forEach(v -> read(left, operator, v));
            }
        }
        List<DynamicObject> hits = new ArrayList<>();
        // Each main row starts a new combination; index 1 is the first source entity.
        for (DynamicObject mainRow : rows.get(mainEntity)) {
            Map<String, DynamicObject> combination = new HashMap<>();
            combination.put(mainEntity, mainRow);
            if (combine(combination, entities, 1, rows, relations, ruleFields)) {
                hits.add(mainRow);
                // In check-only mode one hit is enough, so the list has at most one row.
                if (checkOnly) {
                    break;
                }
            }
        }
        return hits;
    }

    /**
     * 为第 index 个数据源逐行尝试，满足已确定实体间的全部关系后继续下一个；全部确定后校验规则。
     */
    private boolean combine(Map<String, DynamicObject> combination, List<String> entities, int index,
                            Map<String, List<DynamicObject>> rows, Collection<DynamicObject> relations,
                            Map<DynamicObject, IDataEntityProperty> ruleFields) {
        // Every source is placed, so the combination matches only if all rules hold; with no
        // rules, any combination that meets the relations matches, and with no sources the main
        // row alone is checked.
        if (index == entities.size()) {
            return ruleFields.entrySet().stream().allMatch(rule -> ruleHolds(rule.getKey(), rule.getValue(), combination));
        }
        String entity = entities.get(index);
        // Each candidate row replaces the previous one for this entity. In the worst case this
        // tries the product of all row counts, e.g. 100 main rows and two sources of 50 rows each
        // reach 250,000 rule checks.
        for (DynamicObject row : rows.get(entity)) {
            combination.put(entity, row);
            boolean related = relations.stream().allMatch(relation -> {
                DynamicObject a = combination.get(relation.getString("main_entity"));
                DynamicObject b = combination.get(relation.getString("source_entity"));
                // A relation that touches a source not yet placed passes for now and is checked
                // again at a deeper level, once both sides are set.
                if (a == null || b == null) {
                    return true;
                }
                List<Object> left = values(a, relation.getString("main_entity_field"));
                List<Object> right = values(b, relation.getString("source_entity_field"));
                // Holds when any value on one side equals any value on the other, so an entry
                // field matches if one of its rows does; an empty side never matches.
                return left.stream().anyMatch(l -> right.stream().anyMatch(r -> compare(l, r) == 0));
            });
            // Stops at the first full match; otherwise the next row of this entity is tried.
            if (related && combine(combination, entities, index + 1, rows, relations, ruleFields)) {
                return true;
            }
        }
        // Removing this entity before returning makes the caller's relation checks treat it as
        // unplaced again.
        combination.remove(entity);
        return false;
    }

    private boolean ruleHolds(DynamicObject rule, IDataEntityProperty leftProp, Map<String, DynamicObject> combination) {
        String leftPath = rule.getString("invoice_field2");
        // The left path names its own entity, so either side of a rule can refer to the main
        // entity or to any source.
        List<Object> left = values(combination.get(entityOf(leftPath)), leftPath);
        String operator = operatorOf(rule.getDynamicObject("conditionbasedata1"));
        List<Object> right = new ArrayList<>();
        if (FINAL_VALUE.equals(rule.getString("data_source2"))) {
            // A constant whose text is null, either in data_source_field2 or as the only final
            // value, turns = and != into emptiness tests: = holds when the left side has no
            // values, != when it has some.
            boolean emptyValue = "null".equals(rule.getString("data_source_field2"))
                    || Collections.singletonList("null").equals(finalValues(rule));
            if (emptyValue && ("=".equals(operator) || "!=".equals(operator))) {
                return left.isEmpty() == "=".equals(operator);
            }
            // Date constants 1, 2 and 3 under = become Date[] periods, which compare treats as
            // equal to any time inside the period.
            finalValues(rule).forEach(v -> right.add(read(leftProp, operator, v)));
        } else {
            String rightPath = rule.getString("data_source_field2");
            right.addAll(values(combination.get(entityOf(rightPath)), rightPath));
        }
        // Except for the negated forms, a comparison succeeds when any left value pairs with any
        // right value.
        switch (operator) {
            case "is null":
                return left.isEmpty();
            case "is not null":
                return !left.isEmpty();
            case "in":
            case "=":
                return left.stream().anyMatch(l -> right.stream().anyMatch(r -> compare(l, r) == 0));
            case "not in":
            case "!=":
                // The negated forms need that no left value equals any right value, so an empty
                // left side passes.
                return left.stream().noneMatch(l -> right.stream().anyMatch(r -> compare(l, r) == 0));
            case "like":
                // like is a case-sensitive substring test on the text forms, with no wildcards.
                return left.stream().anyMatch(l -> right.stream().anyMatch(r -> String.valueOf(l).contains(String.valueOf(r))));
            default:
                // Example: left [100], right [50] with > gives compare = 1 and holds.
                return left.stream().anyMatch(l -> right.stream().anyMatch(r -> compared(operator, compare(l, r))));
        }
    }

    private static boolean compared(String operator, int compared) {
        switch (operator) {
            case ">":
                return compared > 0;
            case ">=":
                return compared >= 0;
            case "<":
                return compared < 0;
            // Any operator other than >, >= and < is treated as <=.
            default:
                return compared <= 0;
        }
    }

    private static List<String> finalValues(DynamicObject rule) {
        return splitValues(rule.getString("finalvalue"));
    }

    private static List<String> splitValues(String value) {
        List<String> values = new ArrayList<>();
        // Example: "[a, b,,c]" loses its brackets and blank items and becomes [a, b, c]; null or
        // blank input gives an empty list.
        for (String one : StringUtils.strip(StringUtils.defaultString(value).trim(), "[]").split(",")) {
            if (StringUtils.isNotBlank(one)) {
                values.add(one.trim());
            }
        }
        return values;
    }

    private static String entityOf(String path) {
        // Text before the first dot, e.g. rim_invoice for rim_invoice.items.amount; a path with no
        // dot is returned whole.
        return StringUtils.substringBefore(path, ".");
    }

    /** 字段路径去掉开头的实体编码。 */
    private static String fieldOf(String entity, String path) {
        // A null path becomes empty; a path without the prefix is returned unchanged.
        return StringUtils.removeStart(StringUtils.defaultString(path), entity + ".");
    }

    /**
     * 解析字段路径（实体.字段[.子字段]）对应的属性，实体须在本引擎中；基础资料以 .id 结尾时为其主键。
     */
    private static IDataEntityProperty resolve(String path, List<String> entities) {
        String entity = entityOf(StringUtils.defaultString(path));
        if (!entities.contains(entity)) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段%s的实体不在引擎的数据源中", "InputInvoiceAuditService_1", "imc-irew-formplugin"), path));
        }
        return resolveField(entity, fieldOf(entity, path));
    }

    private static MainEntityType entityType(String entity) {
        // An unknown entity number throws here rather than returning null to the caller.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        if (entityType == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("实体%s不存在", "InputInvoiceAuditService_2", "imc-irew-formplugin"), entity));
        }
        return entityType;
    }

    private static IDataEntityProperty resolveField(String entity, String field) {
        IDataEntityType type = entityType(entity);
        IDataEntityProperty property = null;
        // Walks one segment at a time: an entry leads into its row type and a base data field into
        // its referenced type; any other field ends the path, so a further segment throws.
        for (String segment : field.split("\\.")) {
            // id as the first segment, or after a base data field, stands for a primary key and is
            // typed as a long; the walk stops there, so any segment after id is ignored.
            if ("id".equals(segment) && (property == null || property instanceof BasedataProp)) {
                return new LongProp();
            }
            property = type == null ? null : type.getProperties().get(segment);
            if (property == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("实体%s中不存在字段%s", "InputInvoiceAuditService_3", "imc-irew-formplugin"), entity, field));
            }
            type = property instanceof EntryProp ? ((EntryProp) property).getItemType()
                    : property instanceof BasedataProp ? ((BasedataProp) property).getComplexType() : null;
        }
        return property;
    }

    private static String operatorOf(DynamicObject operator) {
        // The operator record's number is validated and then used as the comparison key in
        // ruleHolds and buildFilters.
        return checkOperator(operator == null ? null : operator.getString("number"));
    }

    private static String checkOperator(String number) {
        if (!QueryCondition.textTypeList.contains(number) && !QueryCondition.decimalTypeList.contains(number)) {
            throw new KDBizException(String.format(ResManager.loadKDString("条件运算符%s不存在", "InputInvoiceAuditService_4", "imc-irew-formplugin"), number));
        }
        return number;
    }

    /**
     * 按字段类型读取条件值构造过滤条件：in / not in 及基础资料的 = / != 为逗号分隔的列表（可带方括号），
     * like 为包含，为空 / 不为空无值，日期等于今天、本月、本年为该期间。
     */
    private static List<QFilter> buildFilters(String entity, String field, String operator, String value) {
        IDataEntityProperty property = resolveField(entity, field);
        // Base data fields are filtered by their primary key.
        String path = property instanceof BasedataProp ? field + ".id" : field;
        checkOperator(operator);
        // = and != on base data accept a list of keys, e.g. "[101,102]" with = filters field.id in
        // (101, 102).
        if (property instanceof BasedataProp && ("=".equals(operator) || "!=".equals(operator))) {
            operator = "=".equals(operator) ? QCP.in : QCP.not_in;
        }
        switch (operator) {
            case "is null":
            case "is not null":
                // These operators take no value, so the condition value is ignored.
                return Collections.singletonList(new QFilter(path, operator));
            case "in":
            case "not in":
                return Collections.singletonList(new QFilter(path, operator,
                        splitValues(value).stream().map(v -> parse(property, v)).collect(Collectors.toList())));
            case "like":
                // The value is trimmed and wrapped in % on both sides.
                return Collections.singletonList(new QFilter(path, QCP.like, "%" + StringUtils.trim(value) + "%"));
            default:
                Object read = read(property, operator, StringUtils.trim(value));
                if (read instanceof Date[]) {
                    Date[] period = (Date[]) read;
                    // A period keeps its start and excludes its end, e.g. this month keeps dates
                    // from the first of this month up to, but not including, the first of next
                    // month.
                    return Arrays.asList(new QFilter(path, QCP.large_equals, period[0]), new QFilter(path, QCP.less_than, period[1]));
                }
                // The operator text is passed through unchanged as the filter's comparison.
                return Collections.singletonList(new QFilter(path, operator, read));
        }
    }

    /**
     * 条件值：日期字段等于 1 今天、2 本月、3 本年时为该期间的起止 [起, 止)，其他按字段类型解析。
     */
    private static Object read(IDataEntityProperty property, String operator, String value) {
        // Only = on a date field turns the codes 1, 2 and 3 into periods; the code's position in
        // the list picks the calendar field.
        int period = property instanceof DateTimeProp && "=".equals(operator) ? Arrays.asList("1", "2", "3").indexOf(value) : -1;
        if (period < 0) {
            return parse(property, value);
        }
        int field = new int[]{Calendar.DATE, Calendar.MONTH, Calendar.YEAR}[period];
        Date now = new Date();
        // truncate gives the start of the current day, month or year, and ceiling gives the start
        // of the next one.
        return new Date[]{DateUtils.truncate(now, field), DateUtils.ceiling(now, field)};
    }

    /** 按字段类型解析文本值：数值、日期（yyyy-MM-dd HH:mm:ss）、布尔或文本。 */
    private static Object parse(IDataEntityProperty property, String value) {
        try {
            if (property instanceof IntegerProp || property instanceof LongProp || property instanceof DecimalProp
                    || property instanceof BasedataProp) {
                return new BigDecimal(value);
            } else if (property instanceof DateTimeProp) {
                // Text longer than ten characters must include the time part; shorter text is read
                // as a date alone.
                return new SimpleDateFormat(value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(value);
            } else if (property instanceof BooleanProp) {
                return Boolean.valueOf(value);
            }
            return value;
        } catch (NumberFormatException | ParseException | NullPointerException e) {
            // Bad numbers or dates, and a null value for a numeric or date field, are all reported
            // as an unrecognized value that names the field.
            throw new KDBizException(String.format(ResManager.loadKDString("字段%s的值%s无法识别", "InputInvoiceAuditService_5", "imc-irew-formplugin"), property.getName(), value));
        }
    }

    /** 行中路径（实体.字段[.子字段]）的全部非空值，分录字段取每一行的值。 */
    private static List<Object> values(DynamicObject row, String path) {
        // Starts from the row and expands one level at a time; a value that is not a data object
        // cannot be walked further and drops out, and a null row gives an empty list.
        List<Object> current = new ArrayList<>();
        current.add(row);
        for (String segment : fieldOf(entityOf(path), path).split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object value : current) {
                // id reads the primary key rather than a field named id.
                Object child = value instanceof DynamicObject ? ("id".equals(segment) ? ((DynamicObject) value).getPkValue()
                        : ((DynamicObject) value).get(segment)) : null;
                // Entry collections are flattened so the next segment reads every entry row, e.g.
                // items.amount on an invoice with three entries gives up to three amounts.
                if (child instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) child);
                } else if (child != null && !"".equals(child)) {
                    next.add(child);
                }
            }
            current = next;
        }
        return current;
    }

    /** 数值按大小，日期按时间（期间之内为相等），其他按文本比较。 */
    private static int compare(Object left, Object right) {
        // Data objects are compared by primary key.
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        if (right instanceof DynamicObject) {
            right = ((DynamicObject) right).getPkValue();
        }
        if (right instanceof Date[]) {
            Date[] period = (Date[]) right;
            // Inside [start, end) counts as equal; outside it, the sign comes from comparing with
            // the start, so earlier dates are smaller and later dates are larger.
            return compare(left, period[0]) >= 0 && compare(left, period[1]) < 0 ? 0 : compare(left, period[0]);
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        // If either side is a number, both are compared as decimals, so 3 and "3.00" are equal; if
        // the other side is not numeric, the text comparison is used.
        if (left instanceof Number || right instanceof Number) {
            try {
                return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
            } catch (NumberFormatException e) {
                return left.toString().compareTo(right.toString());
            }
        }
        // Plain text compares lexically, so "10" is smaller than "9" when neither is a number.
        return left.toString().compareTo(right.toString());
    }
}
