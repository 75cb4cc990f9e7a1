package com.braderen.common.general.utility;

/**
 * One digit multiset of a partition with the number of its distinct orderings. Entries sort by the
 * sum of their digits, so the lowest index-sum level is enumerated first.
 */
public class PartitionEntry implements Comparable {
        private int[] values;
        private int permutationCount;

        public PartitionEntry(int[] values, int permutationCount)
        {
                this.values = values;
                this.permutationCount = permutationCount;
        }

        public int[] getValues()
        {
                return values;
        }

        public int getPermutationCount()
        {
                return permutationCount;
        }

        private int sum()
        {
                int total = 0;
                for (int i = 0; i < values.length; i++)
                        total += values[i];
                return total;
        }

        public int compareTo(Object o)
        {
                return Integer.compare(sum(), ((PartitionEntry)o).sum());
        }
}
