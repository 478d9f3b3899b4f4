/*
 * Lists the operator codes offered for each field kind: text, date, decimal and combo. All four
 * allow the two null checks. Only text has like, only date and decimal have ordering comparisons,
 * and dates lack !=.
 */
package kd.imc.irew.common.query;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 各类字段可用的条件运算符（irew_condition 的编码）。
 */
public class QueryCondition {

    public static final List<String> textTypeList = Lists.newArrayList("=", "!=", "like", "in", "not in", "is null", "is not null");

    public static final List<String> dateTypeList = Lists.newArrayList("=", ">", ">=", "<", "<=", "is null", "is not null");

    public static final List<String> decimalTypeList = Lists.newArrayList("=", "!=", ">", ">=", "<", "<=", "is null", "is not null");

    public static final List<String> comboTypeList = Lists.newArrayList("=", "!=", "in", "not in", "is null", "is not null");
}
