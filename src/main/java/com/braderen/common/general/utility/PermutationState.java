/*
 * Holds one array and steps it through size arrangements, changing it in place. The caller
 * supplies both the starting array and the count of arrangements that advance reports before it
 * returns false.
 */
package com.braderen.common.general.utility;

import java.util.Arrays;

class PermutationState
{	    

   protected int size;
   protected int[] values;
   protected int index = 0;
   protected boolean changed;
   
   
   public PermutationState()
   {
       
   }

    public PermutationState(int[] arrangement, int totalPermutations)
    {
      this.values = arrangement;
      this.size = totalPermutations;
    }


    /**
     * The first call reports the array as given without rotating; each later call rotates once,
     * until index reaches size.
     */
    public boolean advance()
    {
	
		if (index == size )
	    	changed = false;
		
		else
		{
		    if(index > 0)
		    	rotate();
		    index ++;
		    changed = true;
		}
	
		return changed;
	}

	public int[] getValues()
	{
		return this.values;
	}

	/**
	 * Finds the first position i that has a larger value somewhere before it, swaps it with an
	 * earlier element chosen by the value test, then rewrites positions 0 to i-1 in descending
	 * order. From [2,1,0] this gives [1,2,0], then [2,0,1].
	 */
	protected void rotate()
	{
	
		int i = 1;
	
		int inc = 0;
	
		for(; i < values.length; i++)
		{
			int k;
	    	for (k = 0; k < i; k++)
			{
	    		if ( values[i] < values[k])
				{
	    			inc = k;
	    			break;
				}
		    }
	    
	    	if(inc == k)
	    		break;
		}
	
		for (int j=0; j<i; j++)
	    {
			if (values[inc] > values[j] && values[j] > values[i])
			{
		    	inc = j;
		    	break;
			}
		}
	
		int ti = values[inc];
		values[inc] = values[i];
		values[i] = ti;
	
		int[] tArray = new int[i];
	
		System.arraycopy(values, 0, tArray, 0, i);
	
		Arrays.sort(tArray);
	
		int cnt = 0;
		for (int j = i-1; j >= 0; j--)
	    {
			values[j] = tArray[cnt];
			cnt++;
		}
	}
	
	public int getSize()
	{
		return this.size;
	}

}
