package com.braderen.common.alphaprobe.data;

import com.braderen.common.probe.data.Probe;

public class AlphaProbeTailPhase extends Probe {

   public static final int PHASE_ONE = 1;
   public static final int PHASE_TWO = 2;
   public static final int PHASE_THREE = 3;
   public static final int PHASE_FOUR = 4;

   private int tailPhase=0;


   private int tailMode=0;

    /**
     * Constructs a new AlphaProbeTailPhase object with attributes
     * initialzed to the default values of <code>Probe</code>
     */
    public AlphaProbeTailPhase() {
      super();
    }

    public AlphaProbeTailPhase(AlphaProbeTailPhase aOligo)
    {
           super(aOligo);
           // The copy constructor copies the phase and mode here; the parent constructor only
           // copies the Probe fields.
           this.tailPhase = aOligo.tailPhase;
           this.tailMode = aOligo.tailMode;
    }

    public void setTailPhase(int aTailPhase){
       this.tailPhase = aTailPhase;
    }
    public int getTailPhase(){
       return this.tailPhase;
    }

    public void setTailMode(int aTailMode){
       this.tailMode = aTailMode;
    }
    public int getTailMode(){
       return this.tailMode;
    }

   /**
    * Returns a string representation of the attributes of the
    * AlphaProbeTailPhase object
    *
    * @return a string representation of the attributes of the
    * AlphaProbeTailPhase object
    */

   public String toString() {
      StringBuilder buffer = new StringBuilder();
      // Only the phase is printed here; the mode does not appear in this text.
      buffer.append("TailPhase ").append(this.tailPhase).append(" ");
      buffer.append(super.toString());
      return buffer.toString();
   }

   public boolean equals(Object aObject){
    	// The cast throws ClassCastException for another type and NullPointerException for null,
    	// instead of returning false.
    	AlphaProbeTailPhase lPhases = (AlphaProbeTailPhase) aObject;
    	// Equality uses position, length and mode only; the phase is ignored, so two objects with
    	// different phases can be equal. hashCode is not overridden to match.
    	if (this.getPosition() == lPhases.getPosition() &&
    			this.getLength() == lPhases.getLength() && this.tailMode==lPhases.tailMode)
           return true;
    	else
    		return false;
     }

}
