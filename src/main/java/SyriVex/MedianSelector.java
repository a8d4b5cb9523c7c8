/*
 * Computes the median of a list of NumericValue items by selection. selectKth partitions the list
 * around a pivot from medianOfMedians and recurses into the side that holds index k. median and
 * medianScaled take the middle element, or the mean of the two middle ones when the size is even.
 * medianOfMedians sorts short lists whole and otherwise takes the median of the group medians.
 */
package SyriVex;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MedianSelector {

	/**
	 * Lists with fewer than 9 values are sorted whole. Longer lists are split into groups of 9.
	 */
	private static int groupSize = 9;
	private ValueComparator comparator = new ValueComparator();

	private NumericValue medianSorted(List<NumericValue> list)
			throws Exception {

		int size = list.size();

		// Collections.sort reorders the given list in place. For example, [4,1,3,2] becomes
		// [1,2,3,4], and the even size gives (2+3)/2 = 2.5. An empty list throws from list.get.
		Collections.sort(list, comparator);

		NumericValue result = list.get(size / 2);

		if (size % 2 == 1) {

			return result;

		} else {

			return Arithmetic.divide(Arithmetic.add(list.get(size / 2 - 1),
					result), 2L);

		}
	}

	private NumericValue medianOfMedians(List<NumericValue> list)
			throws Exception {

		if (list.size() < groupSize) {

			return medianSorted(list);

		} else {

			List<List<NumericValue>> groups = partitionIntoGroups(list,
					groupSize);

			List<NumericValue> medians = new ArrayList<NumericValue>();

			for (List<NumericValue> group : groups) {

				medians.add(medianSorted(group));
			}

			return median(medians);
		}
	}

	private List<List<NumericValue>> partitionIntoGroups(
			List<NumericValue> list, int groupSize) {

		List<List<NumericValue>> output = new ArrayList<List<NumericValue>>();

		// 20 values give groups of sizes 9, 9 and 2. Only the last group can be short.
		for (int offset = 0; offset < list.size(); offset += groupSize) {

			List<NumericValue> group = new ArrayList<NumericValue>();

			for (int index = 0; index < groupSize; index++) {

				if (offset + index >= list.size()) break;

				group.add(list.get(offset + index));
			}

			output.add(group);
		}

		return output;
	}

	private NumericValue selectKth(List<NumericValue> list, int k)
			throws Exception {

		if (list.size() == 1) {

			return list.get(0);

		} else {

			// The pivot can be an average that is not in the list, so middle may be empty. Trace
			// [5,1,4,2] with k=2: the pivot is 3, giving left [1,2] and right [4,5], so the call
			// recurses with selectKth([4,5],0). The pivot there is 4.5, so left is [4], and the
			// result is 4.
			NumericValue pivot = medianOfMedians(list);

			List<NumericValue> left = new ArrayList<NumericValue>();
			List<NumericValue> middle = new ArrayList<NumericValue>();
			List<NumericValue> right = new ArrayList<NumericValue>();

			for (NumericValue element : list) {

				int comp = element.compareTo(pivot);

				if (comp < 0){

					left.add(element);

				} else if (comp > 0) {

					right.add(element);

				} else {

					middle.add(element);
				}
			}

			int leftSize = left.size();
			int middleSize = middle.size();

			if (k < leftSize) {

				return selectKth(left, k);

			} else if (k < leftSize + middleSize) {

				// Every element of middle compares equal to the pivot, so any of them serves as
				// the answer.
				return middle.get(0);

			} else {

				return selectKth(right, k - leftSize - middleSize);
			}

		}
	}

	/**
	 * Adding a zero constant makes the result take the number kind of that zero: BigDecimal when
	 * type is Types.DECIMAL, double otherwise.
	 */
	private static NumericValue addZero(NumericValue value, int type)
			throws Exception {

		return Arithmetic.add(new NumericConstant(
				type == Types.DECIMAL ? new BigDecimal(0) : 0.0d),
				value);
	}

	private NumericValue median(List<NumericValue> list) throws Exception {

		int size = list.size();

		NumericValue result = selectKth(list, size / 2);

		if (size % 2 == 1) {

			return result;

		} else {

			return Arithmetic.divide(Arithmetic.add(selectKth(list,
					size / 2 - 1), result), 2L);

		}

	}

	/**
	 * The selected values and the final average all pass through addZero, so the number kind of
	 * the result follows type. An empty list throws, as in median.
	 */
	public NumericValue medianScaled(List<NumericValue> list, int type)
			throws Exception {

		int size = list.size();

		NumericValue result = addZero(selectKth(list, size / 2), type);

		if (size % 2 == 1) {

			return result;

		} else {

			return addZero(Arithmetic.divide(Arithmetic.add(addZero(selectKth(
					list, size / 2 - 1), type), result), 2L), type);

		}
	}

	public class ValueComparator implements Comparator<NumericValue> {

		@Override
		public int compare(NumericValue o1, NumericValue o2) {

			return o1.compareTo(o2);
		}
	}
}
