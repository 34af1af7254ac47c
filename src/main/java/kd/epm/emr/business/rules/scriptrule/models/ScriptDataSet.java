/*
 * A read-only, script-facing view over rows returned by a model query, built on the cell set base
 * class. Field names from the row metadata are captured once in the constructor and back the
 * field-validity predicate. get and getSum resolve rows through the base class's condition filter,
 * then read values by column. Every mutating operation raises the shared read-only error.
 * Iteration wraps each cell in a ScriptRow so that rows handed to scripts also refuse writes.
 */
package kd.epm.emr.business.rules.scriptrule.models;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.rules.scriptrule.utils.ScriptRuleUtils;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class ScriptDataSet extends ScriptCellSet {

	/**
	 * 所有的数据集字段。
	 */
	private final Set<String> rowMetaFields;

	/**
	 * Collects the row metadata's field names into a set, so later validity checks are set lookups
	 * rather than scans of the metadata.
	 */
	public ScriptDataSet(RowMeta rowMeta, List<Object[]> dataSet, ComputingContext computingContext,
			BizModelBean bizModelBean) {
		super(rowMeta, dataSet, computingContext, bizModelBean);
		this.rowMetaFields = Arrays.stream(rowMeta.getFields()).map(Field::getName).collect(Collectors.toSet());
	}

	@Override
	public Object get(Object... objects) {
		// In multi mode the arguments first pass through addMeasure, and only the resulting array
		// is checked for length.
		if (isMulti()) {
			objects = addMeasure(objects, 1, 0);
		}

		if (objects.length < 2) {
			throw new RuleException(ResManager.loadKDString("必须指定查询字段和查询条件两个参数。",
					"ScriptDataSet_1", "epm-emr-business"));
		}
		String col = objects[0].toString();
		String condition = objects[1].toString();
		// 按建模条件查询数据
		List<Integer> rows = filterRowsByCondition(condition);
		if (rows.size() > 1) {
			throw new RuleException(ResManager.loadKDString("数据集的get方法获取到了多个值，请补充数据获取条件。",
					"ScriptDataSet_2", "epm-emr-business"));
		}
		if (CollectionUtils.isEmpty(rows)) {
			return null;
		}

		return getValue(rows.get(0), col);
	}

	@Override
	public Object getSum(Object[] objects) {
		// As in get, arguments pass through addMeasure in multi mode before they are validated.
		if (isMulti()) {
			objects = addMeasure(objects, 1, 0);
		}

		if (objects.length < 1) {
			throw new RuleException(ResManager.loadKDString("数据集的getSum方法参数异常，至少指定一个参数。",
					"ScriptDataSet_3", "epm-emr-business"));
		}
		String column = objects[0] instanceof String ? objects[0].toString() : String.valueOf(objects[0]);
		String condition = "";
		if (objects.length > 1) {
			condition = objects[1] instanceof String ? objects[1].toString() : String.valueOf(objects[1]);
		}

		// Rejects the call only when a business-model field with this number exists and is not
		// decimal. A column that matches no model field passes this check.
		Map<Long, BizModelFieldBean> relationFieldMap = this.getBizModelBean().getBizModelFieldMap();
		for (Map.Entry<Long, BizModelFieldBean> entry : relationFieldMap.entrySet()) {
			BizModelFieldBean v = entry.getValue();
			if (column.equals(v.getNumber()) && !v.isDecimal()) {
				throw new RuleException(ResManager.loadKDString("数据集的getSum方法获取到的数据类型不正确，无法获取合计。",
						"ScriptDataSet_4", "epm-emr-business"));
			}
		}

		// An empty condition string is treated like a missing one, and every row is summed. With a
		// condition, only the matched rows are summed. Both paths start from BigDecimal.ZERO, so
		// no rows gives zero, not null.
		if (StringUtils.isNotEmpty(condition)) {
			// 按建模条件查询数据
			List<Integer> rows = filterRowsByCondition(condition);
			return rows.stream().map(row -> NumberUtil.toBigDecimal(getValue(row, column)))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		// 统计
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(getRowData().iterator(), Spliterator.ORDERED),
				false).map(row -> NumberUtil.toBigDecimal(getValue(row, column))).reduce(BigDecimal.ZERO,
						BigDecimal::add);
	}

	/**
	 * set, add, save and clear all raise ScriptRuleUtils.throwException, which keeps the data set
	 * read-only from scripts.
	 */
	@Override
	public void set(Object... objects) {
		ScriptRuleUtils.throwException();
	}

	@Override
	public void add(Object... objects) {
		ScriptRuleUtils.throwException();
	}

	@Override
	public void save() {
		ScriptRuleUtils.throwException();
	}

	@Override
	public void clear(Object... objects) {
		ScriptRuleUtils.throwException();
	}

	@Override
	protected Predicate<String> isNotValid() {
		return f -> !rowMetaFields.contains(f);
	}

	@NotNull
	@Override
	public Iterator<ScriptCell> iterator() {
		// Reuses the base row iterator but rewraps each cell as a ScriptRow with the same set, row
		// array and index, so rows reached by iteration reject set and add.
		return new ScriptCellSet.ScriptRowIterator() {
			@Override
			public ScriptCell next() {
				ScriptCell next = super.next();
				return new ScriptRow(next.getScriptCellSet(), next.getRow(), next.getRowIndex());
			}
		};
	}
}
