/*
 * Steps through arrays whose element at position i is below values[length-1-i]. Candidates come
 * from a PartitionPermutation over the values 0 to max-1, and those that isValid rejects are
 * skipped. The constructor must set maxValue before calling computeCounts, which sizes its limit
 * array from it.
 */
package com.braderen.common.general.utility;

public class PermutationGenerator
{
    private PermutationState state;
    private int[] values;
    private int[] current; //partition
    
    private boolean hasNext = true;
    
    int maxValue = 0;
    
    /**
     * total is the product of the values, for example 5 * 7 * 10 = 350 for the sample in main;
     * count goes up by one on each getCurrent call.
     */
    public long total = 1;
    public long count = 0;

    
    public PermutationGenerator(int[] list)
    {
        values = list;
        int localMax = 0;
        for (int i=0; i < values.length; i++)
        {
           if (values[i] > localMax)
              localMax = values[i];
        }
        // Must be set before computeCounts runs, since that method sizes its array from maxValue.
        maxValue = localMax;
                
        this.state = new PartitionPermutation( values.length, localMax, computeCounts());
        total = computeTotal();
    }
    
   public int[] getCurrent() {
       count++;
       return current;
   }
    
   public long computeTotal() {
      long result = 1;
      for(int i=0; i < values.length; i++)
         result *= values[i];
         
      return result;
    }
    
    public boolean advance()
    {
        boolean result = false;
        
        // Keeps drawing arrangements until one passes isValid or the state runs out; current is
        // left at the last candidate checked.
        while(!result)
        {
           if(!state.advance())
              break;
           current = state.getValues();
           result = isValid(current);
        }
        
        hasNext = result;
        return hasNext;
    }

    /**
     * Positions are matched against values in reverse order; for {5,7,10}, test[0] must be below
     * 10, test[1] below 7 and test[2] below 5.
     */
    private boolean isValid(int[] test)
    {
        int ct = values.length-1;
        for (int i=0; i<test.length; i++)
        {
          if ( test[i] >= values[ct])
             return false;
          
          ct--;
        }
        return true;
    }
    
    /**
     * matches[k] is how many values are at least k+1, built by counting down from the top value.
     * For {5,7,10} it is 3 for k from 0 to 4, 2 for k 5 and 6, and 1 for k from 7 to 9.
     */
    public int[] computeCounts()
    {
      int[] matches = new int[maxValue];
      
      int tot = 0;
      for (int i = maxValue; i > 0; i--)
      {
         int ct = 0;
        for(int ix = 0; ix < values.length; ix++)
           if(i == values[ix])
              ct++;
        tot+=ct;
        matches[i-1] = tot;
      }
      return matches;
    }

    /**
     * Returns the partition level from the state, not the count field.
     */
    public int getCount() {
      return ((PartitionPermutation) state).getLevel();
    }
    
    /**
     * Prints in reverse, so each column lines up with the value at the same index in values.
     */
    public void printArray(int[] list)
    {
       System.out.println("");
       for (int i = list.length-1; i>=0; i--)
          System.out.print("\t" + list[i]);
    }
    
    public static void main(String[] args)
    {
    	int[] t = new int[]{5,7,10};
        PermutationGenerator pg = new PermutationGenerator(t);
        while(pg.advance())
        {
            int[] current = pg.getCurrent();
            pg.printArray(current);
        }
    }
}
