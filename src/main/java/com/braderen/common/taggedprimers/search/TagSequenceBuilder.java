/*
 * Builds candidate sense and antisense tag sequences from params, choosing the method by tag type.
 * Most paths pad a tag with one or two bases, either to reach a codon boundary or as a fixed
 * extension, and drop candidates whose last three bases match an entry of stopCodons. Some
 * antisense candidates pass through GeneralUtility.reverseComplement. Until buildTags runs, and
 * for any side it leaves unbuilt, each list holds one empty string and each name is empty. The
 * trim getters report how many bases padding added to the first candidate.
 */
package com.braderen.common.taggedprimers.search;

import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.primer.data.GenTaggedPrimerParams;

import java.util.ArrayList;
import java.util.Iterator;

public class TagSequenceBuilder
{
   
   
    /**
     * Four one-base and sixteen two-base extensions; the enumerators try them in this order, so
     * surviving candidates keep this order.
     */
    private String [] singleBases = {"A","T","G","C"};
   
    private String [] doubleBases = {"AA","AT","AG","AC",
                                       "TA","TT","TG","TC",
                                       "GA","GT","GG","GC",
                                       "CA","CT","CG","CC"};
   
    private GenTaggedPrimerParams params;   
    
    private String senseTagName;
    private String antiSenseTagName;
    
    private java.util.List stopCodons;
    
    /**
     * Each list starts with one empty string so that an unbuilt side still yields a single empty
     * candidate. Builders either replace the list or remove that entry before adding their own.
     */
    private java.util.List senseTagSeqs = new ArrayList();
    private java.util.List addiSenseTagSeqs = new ArrayList();
    
    private java.util.List antiSenseTagSeqs = new ArrayList();
    private java.util.List addiAntiSenseTagSeqs = new ArrayList();
    
    
    /**
     * Each trim stays 0 unless a builder sets it to the first candidate's length minus the entered
     * tag's length.
     */
    private int  senseCoreTrim =  0;
    private int  senseAddiTrim =  0;
    private int  antiCoreTrim =  0;
    private int  antiAddiTrim =  0;    
    
    private final boolean defaultFlag = true;
   
    public TagSequenceBuilder(GenTaggedPrimerParams params, java.util.List stopCodons)
    {
        this.params = params;
        this.stopCodons = stopCodons;
        
        senseTagSeqs.add("");
        addiSenseTagSeqs.add("");
        
        antiSenseTagSeqs.add("");
        addiAntiSenseTagSeqs.add("");
        
        senseTagName = "";
        antiSenseTagName = "";    
    }
   
   
    public void buildTags()
    {
        boolean useSense = params.isUseSenseTag();
        boolean useAnti = params.isUseAntiSenseTag();
                
        if(params.getTagType() == 0)
        {
            //
            // Core Gateway Sense/AntiSense Tag
            //
            
            buildCoreTags(useSense,useAnti);
        }
        else if(params.getTagType() == 2)
        {
            //
            // Custom Seqeunce
            //
           
            senseTagName = params.getOtherSenseTagName();
            antiSenseTagName = params.getOtherAntiSTagName();
            
            // Type 2 fills both sides regardless of the useSense and useAnti flags, so an unused
            // side still gets its entered sequence.
            senseTagSeqs.remove(0);
            antiSenseTagSeqs.remove(0);
            
            String sense = params.getOtherSenseTagSeq();
            senseTagSeqs.add(sense);
            
            String anti = GeneralUtility.reverseComplement(params.getOtherAntiSTagSeq());
            antiSenseTagSeqs.add(anti);
            
        }
        else if(params.getTagType() == 3)
        {
            // Stop-codon checking is switched off on the shared params before building, which
            // makes buildOtherAntiSenseTag reverse-complement its candidates on this path.
            if(params.isMaintainRFrame() == true)
            {
                params.setCheckStopCodon(false);
            
                buildOtherTags(useSense,useAnti);
            }
            else {
                //
                // reading frame is not maintained:
                // use the entered sequences as they are
                //
                
                
                if(useSense == true)
                {
                    // A disabled side skips this block and keeps its single empty entry and empty
                    // name.
                    senseTagName = params.getOtherSenseTagName();
                    senseTagSeqs.remove(0);
                
                    String sense = params.getOtherSenseTagSeq();
                    senseTagSeqs.add(sense);
                }
                
                if(useAnti == true)
                {
                    antiSenseTagName = params.getOtherAntiSTagName();
                    antiSenseTagSeqs.remove(0);
                
                    String anti = GeneralUtility.reverseComplement(params.getOtherAntiSTagSeq());
                    antiSenseTagSeqs.add(anti);
                }
                
            }    
        }
        else {
            //
            // Custom Seqeunce
            //
            
            buildOtherTags(useSense,useAnti);
        }//end-else
        
    }// end of buildTags
   
    
    private void buildCoreTags(boolean useSense, boolean useAnti)
    {
        if(useSense == true)
        {
            buildCoreSenseTag();
        }
        
        if(useAnti == true)
        {
            buildCoreAntiSenseTag();
        }
    }
    
    
    private void buildCoreSenseTag()
    {
        
        senseTagName = params.getCoreGatewaySenseTagName();
        
        String senseTag = params.getCoreGatewaySenseTagSeq();
        
        // Any name other than this literal gets a fixed two-base extension via enumerateSeqs,
        // giving up to 16 candidates regardless of frame. This literal name is padded to a codon
        // boundary instead.
        if(senseTagName.equals("TOPO®") == false)
        {
            senseTagSeqs = enumerateSeqs(senseTag,true);
        }
        else {   
            senseTagSeqs = enumerateByFrame(senseTag);
        }
        
        //end-else
        
        if(params.getAddiGatewaySenseTagName().trim().length() > 0)
        {
            // A non-blank addi name is joined with a plus sign, so the reported name covers both
            // tags.
            senseTagName += "+" + params.getAddiGatewaySenseTagName();
        }
        
        String senseTagAddi = params.getAddiGatewaySenseTagSeq();
        // The addi sequence is always padded to a codon boundary on its own and kept apart from
        // the core candidates.
        addiSenseTagSeqs = enumerateByFrame(senseTagAddi);
       
        
        //
        // Trim: number of bases the enumeration added to the tag
        //
        if(senseTagSeqs != null)
        {
            // Example: a 16-base tag with a two-base extension gives 18 bases, so the trim is 2; a
            // 12-base tag padded by frame returns unchanged, so the trim is 0.
            senseCoreTrim = (senseTagSeqs.get(0).toString().length() - senseTag.length());
        }     
        
        if(addiSenseTagSeqs != null)
        {
            senseAddiTrim = (addiSenseTagSeqs.get(0).toString().length() - senseTagAddi.length());
        }
    }//end buildCoreSenseTag()
    
    
    private void buildCoreAntiSenseTag()
    {
        String antiSenseTag = params.getCoreGatewayAntiSTagSeq();
        antiSenseTagName = params.getCoreGatewayAntiSTagName();
        
        java.util.List temp = null;
                
        // The antisense core uses one-base extensions, at most 4 candidates, unlike the sense
        // core's sixteen.
        if(antiSenseTagName.equals("TOPO®") == false)
        {
             temp = enumerateSeqs(antiSenseTag,false);
        }
        else {
            temp = enumerateByFrame(antiSenseTag);
            
        }
        
        if(temp != null)
        {
            Iterator iter = temp.listIterator();
            java.util.List rcs = new ArrayList();
            
            while(iter.hasNext())
            {
                // Bases are appended to the entered sequence first; only then is each candidate
                // passed through GeneralUtility.reverseComplement.
                String antiSense = (String)iter.next().toString();
                antiSense = GeneralUtility.reverseComplement(antiSense);
                rcs.add(antiSense);
            }//end-while
            
            antiSenseTagSeqs = rcs;
        }
        else {
            antiSenseTagSeqs = temp;
        }//end-else
        
        if(params.getAddiGatewayAntiSTagName().trim().length() > 0)
        {
            antiSenseTagName += "+" + params.getAddiGatewayAntiSTagName();
        }
        
        String antiSenseTagAddi = params.getAddiGatewayAntiSTagSeq();
        addiAntiSenseTagSeqs = enumerateByFrame(antiSenseTagAddi);
        
        //
        // Trim: number of bases the enumeration added to the tag
        //
        if(antiSenseTagSeqs != null)
        {
            antiCoreTrim = (antiSenseTagSeqs.get(0).toString().length() - antiSenseTag.length());
        }     
        
        if(addiAntiSenseTagSeqs != null)
        {
            antiAddiTrim = (addiAntiSenseTagSeqs.get(0).toString().length() - antiSenseTagAddi.length());
        }
        
    }//end buildCoreAntiSenseTag()

    private void buildOtherTags(boolean useSense, boolean useAnti)
    {
        if(useSense == true)
        {
            buildOtherSenseTag();
        }
        
        if(useAnti == true)
        {
            buildOtherAntiSenseTag();
        }
    }
    
    
    private void buildOtherSenseTag()
    {
        senseTagName = params.getOtherSenseTagName();
        
        String senseTag = params.getOtherSenseTagSeq();
            
        senseTagSeqs = enumerateByFrame(senseTag);
         
         //
         // Trim: number of bases the enumeration added to the tag
         //
         if(senseTagSeqs != null)
         {
             senseCoreTrim = (senseTagSeqs.get(0).toString().length() - senseTag.length());
         }     
        
    }//end buildOtherSenseTag()
   
    
    private void buildOtherAntiSenseTag()
    {
        // With stop-codon checking on, candidates are stored unreversed; only with it off are they
        // passed through reverseComplement.
        boolean checkStopCond = params.isCheckStopCodon();
               
        antiSenseTagName = params.getOtherAntiSTagName();
        
        String antiSenseTag = params.getOtherAntiSTagSeq();
            
        java.util.List temp = enumerateByFrame(antiSenseTag);
            
        if(checkStopCond == false)
        {   
            Iterator iter = temp.listIterator();
            java.util.List rcs = new ArrayList();
            
            while(iter.hasNext())
            {
                String antiSense = (String)iter.next().toString();
                antiSense = GeneralUtility.reverseComplement(antiSense);
                rcs.add(antiSense);
            }//end-while
            
          antiSenseTagSeqs = rcs;
        }
        else {
            antiSenseTagSeqs = temp;
        }//end-else
            
        if(antiSenseTagSeqs != null)
        {
            antiCoreTrim = (antiSenseTagSeqs.get(0).toString().length() - antiSenseTag.length());
        }     
        
    }//end buildOtherAntiSenseTag() 
     
   
   
    public String getSenseTagName()
    {
        return senseTagName;
    }
   
    public String getAntiSenseTagName()
    {
        return antiSenseTagName;
    }
    
    
    /**
     * The getters return the fields themselves, so a caller's changes to a list alter this
     * builder's state.
     */
    public java.util.List getSenseTagSeqs()
    {
        return senseTagSeqs;
    }
    
    public java.util.List getAddiSenseTagSeqs()
    {
        return addiSenseTagSeqs;
    }
    
    public java.util.List getAntiSenseTagSeqs()
    {
        return antiSenseTagSeqs;
    }
    
    public java.util.List getAddiAntiSenseTagSeqs()
    {
        return addiAntiSenseTagSeqs;
    }

   public int  getSenseCoreTrim()
   {
       return  senseCoreTrim;
   }
   
   public int  getSenseAddiTrim()
   {
       return  senseAddiTrim;
   }
   
   public int  getAntiCoreTrim()
   {
       return  antiCoreTrim;
   }
   
   public int  getAntiAddiTrim()
   {
       return  antiAddiTrim;
   }
   
   /**
    * Pads seq with the fewest bases, 0 to 2, that make its length a multiple of three, and returns
    * each padded form whose final codon is not in stopCodons. Example: an 11-base tag (11 % 3 = 2)
    * gets each single base and becomes 12 bases; a 10-base tag (remainder 1) gets each of the
    * sixteen pairs. A length already divisible by three returns seq alone, with no stop check. The
    * result is empty when every candidate ends in a stop codon.
    */
   private java.util.List enumerateByFrame(String seq)
   {
       
       java.util.List result = new ArrayList();
       
       String [] bases = singleBases;
                        
       
       int resFrame = (seq.length() % 3);
       
       if(resFrame == 0) 
       {
           result.add(seq);
           return result;
       }
       else if(resFrame == 1)
       {
           bases = doubleBases;
       }
              
      for(int i=0; i < bases.length;  i++  )
      {
           String  gwSeq = seq  + bases[i];
           
           
           // A padded candidate is always at least three bases long, so this substring is its
           // final codon; each comparison with a stop codon is exact and case-sensitive.
           String  checkCodon = gwSeq.substring(gwSeq.length() - 3);
           
           Iterator iter = stopCodons.listIterator();
           boolean isStop = false;
           
           while(iter.hasNext())
           {
              String  stop = iter.next().toString();
              if(stop.equals(checkCodon) == true)
              {
                   isStop = true;
                   break;
              }//end-if
                   
           }//end-while
           
           
           if(isStop == false)
           {
                result.add(gwSeq);
           }
           
      }//end-for
     
       return result;
   }
           
    
    /**
     * Appends one or two bases, as useDoubleBases selects, with no regard to frame, and keeps the
     * candidates whose last three bases are not stop codons. seq must make each candidate at least
     * three bases long, or substring throws StringIndexOutOfBoundsException.
     */
    private java.util.List enumerateSeqs(String seq, boolean useDoubleBases)
    {
        
        java.util.List result = new ArrayList();
        String [] bases = singleBases;
        
        if(useDoubleBases == true)
        {
            bases = doubleBases;
        }
        
        for(int i=0; i < bases.length;  i++  )
        {
            String  gwSeq = seq  + bases[i];
           
           
            String  checkCodon = gwSeq.substring(gwSeq.length() - 3);
           
           Iterator iter = stopCodons.listIterator();
           boolean isStop = false;
           
           while(iter.hasNext())
           {
              String  stop = iter.next().toString();
              if(stop.equals(checkCodon) == true)
              {
                   isStop = true;
                   break;
              }//end-if
                   
           }//end-while
           
           
           if(isStop == false)
           {
                result.add(gwSeq);
           }
           
        }//end-for
        
        return result;
    }
   
   
   
}// end of TagSequenceBuilder
