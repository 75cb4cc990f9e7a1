/*
 * Enumerates the ways to fill parts slots with values from 0 to highestValue-1, keeps those the
 * limits array allows, and turns each one into a descending value array paired with its number of
 * distinct orderings. The constructor runs build. build drives next and increment like an odometer
 * over counts, filters the results with checkLimits, expands them, then sorts the entries and
 * stores them for hasMore and nextEntry. counts is shared state: next, expand, countPermutations,
 * printAll and toPermutation all read its current contents.
 */
package com.braderen.common.general.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/// A partition is : 1+1+1+2+3 -- the sum of these items equals
// the original value or "part".

// A permutation is : 1+1+3+2+1       
//
// So .. to enumerate all permutations:
//     we enumerate all partitions
//         we compute the permutations for each partition
//             we output each permuatation

public class PartitionEnumerator 
{
        private int parts;
        private int maxPart;
        /**
         * counts[v] is how many slots hold value v; once next has started, the entries sum to
         * parts.
         */
        private int[] counts;
        private boolean started = false;
        /**
         * limits[v] caps how many slots may hold a value of v or more, so it needs at least
         * highestValue entries.
         */
        private int[] limits;
        PartitionEntry[] entries;
        /**
         * Cursor and length over entries, set by build and read by hasMore and nextEntry.
         */
        int index = 0;
        int size = 0;
        private boolean valid = true;

        public PartitionEnumerator(int partition, int highestValue, int[] matches)
        {
                parts = partition;
                maxPart = highestValue;
                counts = new int[highestValue];
                limits = matches;
                build();
        }
        
        /**
         * Returns false once every slot holds the highest value. The first call puts all parts on
         * value 0, and later calls step with increment; for parts 2 and highestValue 3 the
         * sequence is [2,0,0], [1,1,0], [0,2,0], [1,0,1], [0,1,1], [0,0,2].
         */
        public boolean next()
        {
        	if (counts[maxPart-1] == parts)
        		started = false;
        	else if (started)
        		increment();
        	else
        	{
                counts[0] = parts;
                started = true;
        	}
        	
            return started;
        }
        
        public int[] getCounts() { return counts;}

        /**
         * Finds the lowest value with a nonzero count, adds one to the value above it, clears the
         * counts below, and puts the remainder back on value 0 so the total stays at parts. From
         * [0,2,0] with parts 2, i is 1, counts[2] becomes 1, and counts[0] gets 2 - 1 = 1, giving
         * [1,0,1].
         */
        private void increment()
        {
                int i=0;
                int n=0;
                int m=0;
                
                for (i=0; i<maxPart; i++)
                        if (counts[i] > 0)
                                break;
                                
                counts[i+1] = ++counts[i+1];
                
                int tmp=0;
                for (n=i+1; n < maxPart; n++)
                        tmp+=counts[n];
                        
                m = parts - tmp;
                counts[0] = m;
        
                for (n = 1; n <= i; n++ )
                        counts[n] = 0;
                
        }
        
        /**
         * Writes each value count times, filling from the end with the smallest values first, so
         * the array comes out in descending order; counts [1,0,1] give [2,0].
         */
        public int[] expand()
        {
                int[] xp = new int[parts];
                int ct = parts-1;
                for (int i=0; i < maxPart; i++)
                {
                        if (counts[i]>0)
                        {
                                for(int j = 0; j < counts[i]; j++)
                                {
                                        xp[ct] = i;
                                        ct--;
                                }       
                        }
                }
                return xp;
        }

        /**
         * m counts the slots holding values below i, so parts - m is how many hold i or more, and
         * the vector is rejected as soon as that exceeds limits[i]. With parts 2 and limits
         * [2,1,1], [0,0,2] fails at i = 1 because 2 > 1.
         */
        private void checkLimits()
        {
        	valid = true;
        	int n = 0;
        	int m = 0; // parts counted so far
        	for(int i=0; i < maxPart; i++)
        	{
        		if((parts-m) > limits[i])
        		{
        			valid = false;
        			break;
        		}
        		
        		int ct = counts[i];
        		m += ct;
        	}
        }
        
        /**
         * Multiplies target down to 1 and returns 1 for 0, 1 and negative input; the result is an
         * int, so it is exact only up to 12.
         */
        public int factorial( int target)
        {
        	if (target <=1) return 1;
        	int product = target;
        	for (int i=target; i > 1; i--)
        		product *= (i-1);
        	
        	return product;

        }
        
        /**
         * Distinct orderings of the current vector: parts! divided by the product of each count's
         * factorial. [1,0,1] with parts 2 gives 2 / 1 = 2, and [2,0,0] gives 2 / 2 = 1.
         */
        public int countPermutations()
        {
                int unique = 1;
                for(int i=0;i < maxPart; i++)
                {
                        int fact = factorial(counts[i]);
                        unique *= fact;
                }
                return (factorial(parts))/unique;
        }
        
        /**
         * Runs the whole enumeration once; afterwards counts holds the last vector and next keeps
         * returning false. Entries are ordered by PartitionEntry's own comparison through
         * Collections.sort.
         */
        private void build()
        {
                List all = new ArrayList();
                
                
                while(next())
                {
                        getCounts();
                        checkLimits();
                        if(valid)
                        {
                        	int[] result = expand();
                            all.add(new PartitionEntry(result, countPermutations()));
                        }
                }
                Collections.sort(all);


                Iterator it = all.iterator();
                entries = new PartitionEntry[all.size()];
                int i=0;
                while(it.hasNext())
                {
                    PartitionEntry m = (PartitionEntry)it.next();
                    entries[i++] = m;
                }        
                index = 0;
                size = all.size();
        }
        
        public boolean hasMore()
        {
        	
        	if (index < size)
        		return true;
        	else
        		return false;
        }
        
        /**
         * Call only while hasMore is true, since the index is not checked against the array length
         * here.
         */
        public Object nextEntry()
        {
        	Object o = entries[index];
        	index ++;
        	return o;
    	
        }
        
        public void printArray(int[] list)
        {
                for (int i = list.length-1; i>=0; i--)
                        System.out.print("\t" + list[i]);
                
                System.out.println("");
        }

        public void printAll()
        {
                int[] result = expand();
                PermutationState p = new PermutationState(result, countPermutations());
                System.out.println("********************************************************** ");

                printArray(p.getValues());
                while(p.advance())
                        printArray(p.getValues());
                        

                System.out.println("********************************************************** ");
                System.out.println("");

        }
        
        /**
         * Seeds a PermutationState with the expanded current counts and their ordering count.
         */
        public PermutationState toPermutation()
        {
            return new PermutationState(expand(),
                            countPermutations());
        }
        
        
        public static void main( String[] a ) 
        {
    	
        }
}
