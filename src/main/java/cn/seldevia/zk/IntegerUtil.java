/*
 * Unboxes a List of Integer into a primitive int array of the same length and order.
 */
package cn.seldevia.zk;

import java.util.List;

public class IntegerUtil {
        /**
         * A null list throws NullPointerException at isEmpty, and a null element throws it during
         * unboxing.
         */
        public static int[] convertIntegerListToArray(List<Integer> integerList) {
            // 如果列表为空，则返回一个空数组
            if (integerList.isEmpty()) {
                return new int[0];
            }

            // 创建一个与列表大小相同的数组
            int[] intArray = new int[integerList.size()];

            // 遍历列表，逐个将元素添加到数组中
            for (int i = 0; i < integerList.size(); i++) {
                // 将Integer拆箱为int，并将其添加到数组中
                intArray[i] = integerList.get(i);
            }

            // 返回转换后的数组
            return intArray;
        }

    }
