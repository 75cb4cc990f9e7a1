/*
 * Walks the orderings of every partition entry in turn as one continuous sequence. The constructor
 * loads the first entry. When the inherited advance runs out for the current entry, advance loads
 * the next one, resets index, advances again and counts the switch in level.
 */
package com.braderen.common.general.utility;

	public class PartitionPermutation extends PermutationState
	{
		private int level = 0;
		private PartitionEnumerator partitions;
		
		public PartitionPermutation(int totalValues, int highestValue, int[] counts)
		{
			partitions = new PartitionEnumerator(totalValues, highestValue, counts);
			if(partitions.hasMore())
			{
				PartitionEntry pe = (PartitionEntry)partitions.nextEntry();
				values = pe.getValues();
				size = pe.getPermutationCount();
			}
			
		}
		
		public boolean advance()
		{
			boolean result = super.advance();
			
			if (!result)
			{
				if(partitions.hasMore())
				{
					PartitionEntry pe = (PartitionEntry)partitions.nextEntry();
					size = pe.getPermutationCount();
					values = pe.getValues();
					// Resetting index makes the inherited advance report the new array as given
					// before any rotation.
					index = 0;
					result = super.advance();
					level++;		
				}
				else
					result = false;
			}
			return result;
		}
		
		/**
		 * Reports 1 both before and after the first switch, and the number of switches after that.
		 */
		public int getLevel()
		{
			if (level < 1)
				return 1;
				
			return level;
		}
		
	}
