// Stand-in of the host platform (kd.bos): a filter on a field path, evaluated on records in memory. A path goes
// through references and entries; a multi-select combo or a path through rows matches when any
// of its values does.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MulComboProp;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean matches(DynamicObject record) {
        List<Object> values = new ArrayList<>();
        collect(record, property.split("\\."), 0, values);
        values.removeIf(v -> v == null || "".equals(v));
        switch (cp) {
            case "is null":
                return values.isEmpty();
            case "is not null":
                return !values.isEmpty();
            case "in":
                return values.stream().anyMatch(v -> asList(value).stream().anyMatch(x -> compare(v, x) == 0));
            case "not in":
                return values.stream().noneMatch(v -> asList(value).stream().anyMatch(x -> compare(v, x) == 0));
            case "!=":
            case "<>":
                // as in the host's database, an empty field equals an empty value
                return !(values.isEmpty() && (value == null || "".equals(value)))
                        && values.stream().noneMatch(v -> compare(v, value) == 0);
            case "like":
                // Only % acts as a wildcard here, and _ is matched as itself; in the SQL LIKE that
                // the host's filter is run as, _ also matches any one character.
                Pattern pattern = Pattern.compile(("\\Q" + value + "\\E").replace("%", "\\E.*\\Q"), Pattern.DOTALL);
                return values.stream().anyMatch(v -> pattern.matcher(String.valueOf(v)).matches());
            default:
                return values.stream().anyMatch(v -> test(compare(v, value)));
        }
    }

    private boolean test(int compared) {
        switch (cp) {
            case "=":
                return compared == 0;
            case ">":
                return compared > 0;
            case ">=":
                return compared >= 0;
            case "<":
                return compared < 0;
            case "<=":
                return compared <= 0;
            default:
                throw new IllegalArgumentException("不支持的比较符: " + cp);
        }
    }

    private static void collect(Object current, String[] path, int index, List<Object> out) {
        if (current instanceof Collection) {
            for (Object row : (Collection<?>) current) {
                collect(row, path, index, out);
            }
        } else if (index == path.length) {
            out.add(current);
        } else if (current instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) current;
            Object next = record.get(path[index]);
            if (index == path.length - 1 && record.getDynamicObjectType().getProperty(path[index]) instanceof MulComboProp
                    && next != null) {
                // The host compares a multi-select combo column as one stored text, while here
                // each comma-separated value is tested alone, so a pattern such as %,A,% that
                // matches on the host matches none of the split values here.
                out.addAll(Arrays.asList(next.toString().split(",")));
                return;
            }
            collect(next, path, index + 1, out);
        }
    }

    private static List<?> asList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    /** Numbers by value, dates by time, anything else by its text. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                // not both numbers: compared as text
            }
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
