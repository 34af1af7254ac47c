/*
 * Value-based grouping key over one or more member values, either read from a Row by column
 * indexes or held from a list. The create methods pick a single-value or multi-value variant by
 * count. Equality and hash depend only on the values, so a row-backed key equals a list-backed key
 * with the same values. Single and multi keys never equal each other. Row-backed keys read the row
 * on every call, so their hash follows the row's current contents.
 */
package kd.epm.emr.business.report.cache;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.builder.ToStringBuilder;

public abstract class MemberGroupKey implements Serializable {

	public abstract Object getValue(int index);

	public static MemberGroupKey create(int[] colIndexes, Row row) {
		Preconditions.checkNotNull(colIndexes);
		Preconditions.checkNotNull(row);

		// An empty index array takes the multi branch and yields a key of size zero.
		if (colIndexes.length == 1) {
			return new SingleMemberGroupKey(colIndexes[0], row);
		} else {
			return new MultiMemberGroupKey(colIndexes, row);
		}
	}

	public static MemberGroupKey create(List<Object> members) {
		Preconditions.checkNotNull(members);

		// Through create, one value always gives a single key, so one-value keys from either
		// factory compare equal.
		if (members.size() == 1) {
			return new SingleValueGroupKey(members.get(0));
		} else {
			return new MultiValueGroupKey(members);
		}
	}

	/**
	 * Shared equality and hashing for keys holding exactly one value.
	 */
	private static abstract class AbstractSingleMemberGroupKey extends MemberGroupKey {

		protected abstract Object getValue();

		@Override
		public Object getValue(int index) {
			// Only index 0 exists; any other index throws with a localized message.
			if (index == 0)
				return getValue();

			throw new IllegalArgumentException(
					ResManager.loadKDString("维度编码异常", "MemberGroupKey_1", "epm-emr-business", new Object[0]));
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			if (!(o instanceof AbstractSingleMemberGroupKey)) {
				return false;
			}

			AbstractSingleMemberGroupKey that = (AbstractSingleMemberGroupKey) o;

			Object thisValue = getValue();
			Object thatValue = that.getValue();

			if (thisValue == null) {
				return thatValue == null;
			} else {
				return thisValue.equals(thatValue);
			}
		}

		@Override
		public int hashCode() {
			Object thisValue = getValue();

			// The hash is the value's own hash, or 0 for null, so a single key hashes like its
			// bare value.
			return (thisValue == null) ? 0 : thisValue.hashCode();
		}

		@Override
		public String toString() {
			Object value = getValue();

			return (value == null) ? null : value.toString();
		}
	}

	private static final class SingleMemberGroupKey extends AbstractSingleMemberGroupKey {
		private int _colIndex;
		private Row _row;

		SingleMemberGroupKey(int colIndex, Row row) {
			_colIndex = colIndex;
			_row = row;
		}

		@Override
		protected Object getValue() {
			// Read on each call, not copied, so the key reflects the row as it is now.
			return _row.get(_colIndex);
		}
	}

	private static final class SingleValueGroupKey extends AbstractSingleMemberGroupKey {
		private Object _value;

		SingleValueGroupKey(Object value) {
			_value = value;
		}

		@Override
		protected Object getValue() {
			return _value;
		}
	}

	/**
	 * Shared equality, hashing and text for keys holding several values, walked by index up to
	 * size().
	 */
	private static abstract class AbstractMultiMemberGroupKey extends MemberGroupKey {
		protected abstract int size();

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			if (!(o instanceof AbstractMultiMemberGroupKey))
				return false;

			AbstractMultiMemberGroupKey that = (AbstractMultiMemberGroupKey) o;

			int size = size();

			for (int i = 0; i < size; i++) {
				Object thisValue = getValue(i);
				Object thatValue = that.getValue(i);
				if (thisValue == null) {
					if (thatValue != null)
						return false;
				} else {
					if (!thisValue.equals(thatValue))
						return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			int result = 1;

			int size = size();

			for (int i = 0; i < size; i++) {
				Object thisValue = getValue(i);
				int singleValueHashCode;
				if (thisValue == null) {
					singleValueHashCode = 0;
				} else {
					singleValueHashCode = thisValue.hashCode();
				}

				// Same 31-based fold as List.hashCode: values A and B give
				// 31*(31*1+hash(A))+hash(B).
				result = 31 * result + singleValueHashCode;
			}

			return result;
		}

		@Override
		public String toString() {
			ToStringBuilder builder = new ToStringBuilder(this);

			int size = size();

			for (int i = 0; i < size; i++) {
				Object thisValue = getValue(i);
				builder.append(thisValue);
			}

			return builder.toString();
		}
	}

	private static final class MultiMemberGroupKey extends AbstractMultiMemberGroupKey {

		private int[] _colIndexes;
		private Row _row;

		MultiMemberGroupKey(int[] colIndexes, Row row) {
			_colIndexes = colIndexes;
			_row = row;
		}

		@Override
		protected int size() {
			return _colIndexes.length;
		}

		@Override
		public Object getValue(int index) {
			return _row.get(_colIndexes[index]);
		}
	}

	private static final class MultiValueGroupKey extends AbstractMultiMemberGroupKey {

		private List<Object> _values;

		MultiValueGroupKey(List<Object> values) {
			_values = values;
		}

		@Override
		protected int size() {
			return _values.size();
		}

		@Override
		public Object getValue(int index) {
			return _values.get(index);
		}
	}
}
