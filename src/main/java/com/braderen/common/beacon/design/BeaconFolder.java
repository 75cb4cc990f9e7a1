package com.braderen.common.beacon.design;

import com.braderen.common.oligo.analysis.StructureCalculator;
import com.braderen.common.oligo.data.Dimer;
import com.braderen.common.oligo.data.DimerHit;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.SecondaryStructure;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class BeaconFolder extends StructureCalculator{

  	DecimalFormat format = new DecimalFormat("###0.#;-##0.#");

	public BeaconFolder(ReactionConditions aReactionConditions){
		super(aReactionConditions);
		// The fold temperature comes from the beacon setting, which replaces whatever the parent
		// constructor set.
		setTemperature(aReactionConditions.getBeaconTemperature());
	}

	public List excludeSequence(StringBuffer aBeacon, String aBeaconCore){
		List lDeltaGList = new ArrayList();
		lDeltaGList = super.findDimers(aBeacon);
		// Sorted before the search, so when several dimers match the core only the first in sorted
		// order is removed.
		Collections.sort(lDeltaGList);
		//eliminate the fold generated for the input core
		for(Iterator<Dimer> lIterator = lDeltaGList.iterator(); lIterator.hasNext();){
			Dimer lDimer = lIterator.next();
			if(lDimer.getSequence().equals(aBeaconCore)){
				// Removing through the list and not the iterator is only safe because of the break
				// straight after it.
				lDeltaGList.remove(lDimer);
				break;
			}
		}
      return lDeltaGList;
	}
	//parses Beacon and Primer cross result
	public List parseBeaconResults(StringBuffer aOutputBuffer, boolean aIsForChart)
	{
		List lBeaconList = new ArrayList();
		DimerHit lBeaconDimer = null;
		List lSplittedLines = new ArrayList();

		String lCurrentLine = "";
		String lPreviousLine = "";
		float lDgValue = 0.0f;

		lSplittedLines = splitLines(aOutputBuffer.toString());

		for(Iterator lIterator = lSplittedLines.iterator();
		lIterator.hasNext();)
		{
			// The previous line is kept because an alignment starts on the line before the one
			// that contains "|".
			lPreviousLine = lCurrentLine;
			lCurrentLine = (String) lIterator.next();
			//get the delta value
			if(lCurrentLine.indexOf("dG =") > -1)
			{
				// The latest "dG =" value applies to every alignment that follows it until the
				// next "dG =" line.
				lDgValue = parseDeltaG(lCurrentLine);
			}
	    	/* an alignment is made of the previous, the current and the next line */
			if(lCurrentLine.indexOf("|") > -1)
			{
				StringBuffer lBufferFrigmentation = new StringBuffer();
				lBufferFrigmentation.append(lPreviousLine);
				lBufferFrigmentation.append(lCurrentLine);
				//increment the line
				lCurrentLine = (String) lIterator.next();
				//increment time to exclude reading the alignment lines again
				lBufferFrigmentation.append(lCurrentLine);
				lBufferFrigmentation = wrapAsHtml(lBufferFrigmentation, aIsForChart);	
				lBeaconDimer = new DimerHit(lBufferFrigmentation.toString(), null, null,
				                            "", lDgValue, false, 5, 5, "");
				lBeaconList.add(lBeaconDimer);
			}
		}
		//drop the first instance
        if(!lBeaconList.isEmpty())
    	    	lBeaconList.remove(0);
		return lBeaconList;
	}
	
	/**
	 * API for  offseting Beacon structure to adjust Graph position 
	 *
	 * @param aOligo the oligo which has to be folded
	 * @param anOffset the position from with the the beacon has to be drawn  
	 * @return a List contains the secondary structures
	 */
	public List offsetStructures(StringBuffer aOligo, int anOffset){
		List result = new ArrayList();
		result 		= super.findStructures(aOligo);
		int start 	= 0;
		
		//offset sequence postions to place the structure and corresponding motif at right position
		for (ListIterator<SecondaryStructure> iterator = result.listIterator(); iterator.hasNext();) {
			SecondaryStructure struc = iterator.next();
			// Shifts every structure by the same amount, for example position 3 with offset 10
			// becomes 13, so it is drawn at the right place on the graph.
			start 	= struc.getPosition() + anOffset;
			struc.setPosition(start);			
		}
		//sort the list before returning
		Collections.sort(result);
		return result;
	}
	
	   /**
		 * API for  offseting Beacon Duplex positions to adjust Graph position 
		 *
		 * @param aOligo the oligo which has to be folded
		 * @param anOffset the position from with the the beacon has to be drawn  
		 * @return a List contains the secondary structures length of duplex
		 */
	  public List offsetDuplexes(StringBuffer aOligo, int anOffset)
	  {
		 List result  = new ArrayList();
         result       = super.findDuplexes(aOligo);
		 int start 	  = 0;
			
		//offset sequence postions to place the duplex at right position
		for (ListIterator<SecondaryStructure> iterator = result.listIterator(); iterator.hasNext();) {
			SecondaryStructure duplex = iterator.next();
			start = duplex.getPosition() + anOffset;
			duplex.setPosition(start);			
		}
		Collections.sort(result);      
		return result;
	  }

   private List splitLines(String aOutputBuffer)
	{
		List lSplittedLines = new ArrayList();
		StringBuffer lBufferFrigmentation = new StringBuffer(aOutputBuffer);
		int lFragLength = aOutputBuffer.length();
		int lBeginIndex = 0;
		int lEndIndex = 0;
		int lPovNo = 0;
		// Splits on the platform line separator, so output that uses a different separator comes
		// back as a single line or none.
		final String LINE_COMPARATOR = System.getProperty("line.separator");
		/* Constraint : 0< = lBeginIndex and lBeginIndex < lEndIndex <= lStringSize */
		while(lPovNo < lFragLength)
		{
			// The search starts one past the begin index, so every piece after the first still
			// starts with the separator. Text after the last separator is never added.
			lEndIndex =   aOutputBuffer.indexOf(LINE_COMPARATOR, lBeginIndex + 1);	
			if (lEndIndex < lFragLength && lEndIndex != -1)
			{
				lSplittedLines.add(aOutputBuffer.substring(lBeginIndex, lEndIndex));
				lPovNo = lEndIndex;
				lBeginIndex = lEndIndex ;
			}
			else
				break;
		}
		return lSplittedLines;
	}
	/*
	 * Parses the deltag values in the beacon output buffer.
	 */
	   public float parseDeltaG(String aLine)
	   {
			float lReturnValue = 0.0f;
			// Needs both "dG =" and "&nbsp" in the line; if either is missing, substring throws.
			String lDgValaue = aLine.substring(aLine.indexOf("dG ="), aLine.indexOf("&nbsp"));
			//get the delta value
			lDgValaue = lDgValaue.substring(4);
			try{
				lReturnValue = Float.parseFloat(lDgValaue);
			}catch (NumberFormatException e1) {
				// A value that cannot be parsed only prints a trace and returns 0.
				e1.printStackTrace();
			}catch (Exception e2) {
				e2.printStackTrace();
			}

	   return lReturnValue;
	}
	   
	   private StringBuffer wrapAsHtml(StringBuffer aBufferFrigmentation , boolean aIsForChart)
	   {
		   String lHexNumber = "";
		   // Chart output uses a named colour; other output uses a hex colour.
		   if(aIsForChart)
			   lHexNumber = "Blue";
		   else
		      lHexNumber = "#960033";

		   StringBuffer lBuffer = new StringBuffer("<HTML><BODY><PRE>");
		   lBuffer.append("<Font face = \"Courier New\" Color = ");
		   lBuffer.append(lHexNumber).append(">");
		   lBuffer.append(aBufferFrigmentation.toString());
		   lBuffer.append("</Font></PRE></BODY></HTML>");

		   return lBuffer;
	   }	   
}
