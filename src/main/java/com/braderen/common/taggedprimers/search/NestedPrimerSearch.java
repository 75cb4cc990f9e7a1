/*
 * Runs primer-pair searches through TaggedPrimerSearch and, for search type 3, combines two
 * searches into linked nested pairs. runSearch creates one DefaultEnergyModel. It then either
 * stores a single search's pairs or calls runTwoStageSearch. That method searches with the
 * caller's settings, switches the shared params to the outer-primer settings, searches again,
 * restores the settings and passes both lists to linkPairs. Because params is mutated in place,
 * its fields hold the outer values only while the second search runs. linkPairs numbers,
 * cross-references, filters and merges the lists into nestedPairs, which getNestedPairs and
 * getStatusMessage expose after runSearch.
 */
package com.braderen.common.taggedprimers.search;

import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.constraint.OligoScorer;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.primer.PrimerBundle;
import com.braderen.common.primer.data.GenTaggedPrimerParams;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.sequence.data.CDSInfo;
import com.braderen.common.taggedprimers.data.NestedPrimerParameters;
import com.braderen.common.taggedprimers.data.TaggedPrimerPair;
import com.braderen.common.taggedprimers.data.TaggedPrimerParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class NestedPrimerSearch
{
     
    private SequenceData sequenceData;
    private GenTaggedPrimerParams params = null;
    private ReactionConditions reactionConditions;
    private SearchOptions searchOptions;
    private String templateName;
    private String primerName;
    private List regions;
    private CDSInfo cdsInfo;
    private List extraList;
   
    /**
     * Stays null until a search stores a result, including when runTwoStageSearch returns early on
     * an empty list; getNestedPairs then returns a new empty list instead.
     */
    private List nestedPairs = null;
    
    /**
     * Overwritten by every searchPairs call, so after a two-stage run it holds the second search's
     * message unless linkPairs replaces it.
     */
    private String statusMessage = "";
   
    public NestedPrimerSearch(SequenceData sequenceData, GenTaggedPrimerParams params, 
                              ReactionConditions reactionConditions,
                              SearchOptions searchOptions, String templateName,
                              String primerName, List regions, CDSInfo cdsInfo, 
                              List extraList)
    {
       
        this.params = params;
                            
        this.sequenceData = sequenceData;
       
        this.reactionConditions = reactionConditions;

        this.searchOptions = searchOptions;
       
        this.templateName = templateName;
       
        this.primerName = primerName;
       
        this.regions = regions;
       
        this.cdsInfo = cdsInfo;
        
        this.extraList = extraList;
       
    }
   
   
    /**
     * Run the actual search
     */
   
    public void runSearch()
    {
        DefaultEnergyModel scorer = null;
        
        scorer = new DefaultEnergyModel();
       
       
        
        // Type 3 selects the two-stage nested search; any other value stores the plain result of
        // one search with params as given.
        if(params.getTaggedSearchType() == 3)
        {
            runTwoStageSearch(scorer);
        }
        else {
            nestedPairs = searchPairs(scorer);
        }
        
        return;
    }// end of runSearch
   
    
    /**
     * The first search uses the caller's settings with the alternate count forced to 50, and its
     * pairs become TYPE_FIRST. The second uses the outer-primer settings and its pairs become
     * TYPE_SECOND. The caller's alternate count, captured before it is changed, is later passed to
     * linkPairs as the cap on linked second-stage pairs.
     */
    private void runTwoStageSearch(DefaultEnergyModel scorer)
    {
         int saveAltCnt = params.getAlternateOligoCount();
         params.setAlternateOligoCount(50);
         
         List outerList = searchPairs(scorer);
         
         if(outerList.size() == 0)
         {
             return;
         }
         
         assignType(outerList, TaggedPrimerPair.TYPE_FIRST);
        
         // Snapshot every field applyOuterParams overwrites, apart from the alternate count saved
         // above, so the restore below can put each one back.
         boolean saveSense =  params.isUseSenseTag();
         boolean saveAnti = params.isUseAntiSenseTag();
     
         float idealTm = params.getIdealTm();
         float tmTolerance = params.getTmTolerance();
         
         float idealTa = params.getIdealTa();
         float taTolrence = params.getTaTolrence();             
         
         int minLength = params.getMinLength();
         int maxLength = params.getMaxLength();
         
         applyOuterParams();
         
         // The scorer is given extraList only here, just before the second search runs.
         scorer.setSequences(0, extraList);
        
         List innerList = searchPairs(scorer);
         
         //
         // Restore the saved params
         //
         params.setUseSenseTag(saveSense);
         params.setUseAntiSenseTag(saveAnti);
     
         params.setIdealTm(idealTm);
         params.setTmTolerance(tmTolerance);
         
         params.setIdealTa(idealTa);
         params.setTaTolrence(taTolrence);             
         
         params.setMinLength(minLength);
         params.setMaxLength(maxLength);
         
         params.setAlternateOligoCount(saveAltCnt);
         
         // The settings are already restored at this point, so an empty second result leaves
         // params as the caller set them and nestedPairs null.
         if(innerList.size() == 0)
         {
             return;
         }
         
         assignType(innerList, TaggedPrimerPair.TYPE_SECOND);
         
         linkPairs(innerList, outerList, saveAltCnt);
    }// end of runTwoStageSearch

    /**
     * Each call builds a fresh TaggedPrimerSearch over the same template, regions and CDS info.
     * params must be a TaggedPrimerParameters, or the cast throws ClassCastException.
     */
    private List searchPairs(OligoScorer scorer)
    {
       
        TaggedPrimerSearch search = new TaggedPrimerSearch(sequenceData, (TaggedPrimerParameters)params,
                                 reactionConditions, searchOptions, templateName,
                                 primerName, regions, cdsInfo, scorer);
                
                                              
        search.runSearch();
        
        statusMessage = search.getStatusMessage();
       
        List result = search.getPrimerPairs();
       
       
        return result;
       
    }// end of searchPairs
   
   
   
    public List getNestedPairs()
    {
        if(nestedPairs == null)
        {
            nestedPairs = new ArrayList();
        }
       
        return nestedPairs;
    }// end of getNestedPairs
   

    /**
     * Replaces each entry in place with a TaggedPrimerPair wrapper, keeping list order. Pair
     * number 0 marks the pair as unnumbered, and linkPairs tests for 0 before assigning a number.
     */
    protected void assignType(List list, int type)
    {
        for(int i=0; i < list.size(); i++)
        {
            PrimerPair pp = (PrimerPair)list.get(i);
           
            TaggedPrimerPair pair = new TaggedPrimerPair(pp);
            pair.setPrimerPairNo(0);
            pair.setType(type);
            
            pp = (PrimerPair)list.set(i,pair);
        }// end of for
    }// end of assignType
   
    /**
     * Requires params to be a NestedPrimerParameters. Turns both tags off, copies the outer Tm, Ta
     * and length limits into the shared fields, and raises the alternate count to 1000 for the
     * second search.
     */
    protected void applyOuterParams()
    {
        params.setUseSenseTag(false);
        params.setUseAntiSenseTag(false);
        
        params.setIdealTm(((NestedPrimerParameters)params).getOuterPrimerTm());
        params.setTmTolerance(((NestedPrimerParameters)params).getOuterPrimerTmTolerance());
        
        params.setIdealTa(((NestedPrimerParameters)params).getOuterPrimerTa());
        params.setTaTolrence(((NestedPrimerParameters)params).getOuterPrimerTaTolerance());            
        
        params.setMinLength(((NestedPrimerParameters)params).getOuterPrimerMinLength());
        params.setMaxLength(((NestedPrimerParameters)params).getOuterPrimerMaxLength());
     
        params.setAlternateOligoCount(1000);
    }// end of applyOuterParams
   
    /**
     * Here inner is the second-stage list and outer the first-stage list. Linked pairs draw from
     * one counter, so numbers are unique across both lists. For example, the first match numbers
     * the inner pair 1 and the outer pair 2, and a further outer pair matched to that inner pair
     * gets 3. Scanning stops once maxNested + 1 inner pairs are numbered. Each pair records its
     * first partner as its selected associate and adds every partner to its associated list.
     */
    protected void linkPairs(List inner, List outer, int maxNested)
    {
   
        
        int cnt = 0;
        int linkCnt = 0;
        for(int i=0; i < inner.size() && linkCnt < (maxNested + 1); i++)
        {
            TaggedPrimerPair innerPair = (TaggedPrimerPair)inner.get(i);
           
            for(int j=0; j < outer.size(); j++)
            {
                TaggedPrimerPair outerPair = (TaggedPrimerPair)outer.get(j);
               
                int senseIS = innerPair.getSensePrimer().getPosition();
                int senseOS = outerPair.getSensePrimer().getPosition();
               
                int antiIS = innerPair.getAntisensePrimer().getPosition();
                int antiOS = outerPair.getAntisensePrimer().getPosition();
               
               
                // The outer pair must lie within the inner pair's sense and antisense positions
                // and differ from it at one end by at least two. Example: inner 100/500 with outer
                // 120/480 links. Outer 101/499 does not, because 101 > 101 and 500 > 500 are both
                // false.
                if(senseOS >= senseIS && antiOS <= antiIS  
                   && (senseOS > senseIS + 1 || antiIS > antiOS + 1))
                {
               
                    if(innerPair.getPrimerPairNo() == 0 )
                    {
                        cnt++;
                        innerPair.setPrimerPairNo(cnt);
                        linkCnt++;
                    }
               
                    if(outerPair.getPrimerPairNo() == 0)
                    {
                        cnt++;
                        outerPair.setPrimerPairNo(cnt);
                    }// end of if

                    if(innerPair.getSelAssociatedPPNo() == 0)
                    {
                       innerPair.setSelAssociatedPPNo(outerPair.getPrimerPairNo());
                    }
                   
                    if(outerPair.getSelAssociatedPPNo() == 0)
                    {
                        outerPair.setSelAssociatedPPNo(innerPair.getPrimerPairNo());
                    }
                   
                    innerPair.addAssociatedPairNo(outerPair.getPrimerPairNo());
                    outerPair.addAssociatedPairNo(innerPair.getPrimerPairNo());
                   
                    outerPair.retainFirst(maxNested + 1);
                }// end of if
               
            }// end of for
            innerPair.retainFirst(maxNested + 1);
        }// end of for i
       
        Set temp = new TreeSet();
       
        // Collects every partner number of the inner pairs into a sorted set and removes inner
        // pairs with no partners, so inner.get(0) below is always a linked pair.
        collectAssociated(inner, temp);
        int badPPNo = -1;
        if(inner.size() > 0)
        {
            TaggedPrimerPair inPair = (TaggedPrimerPair)inner.get(0);
            inPair.setSelected(1);
            // badPPNo is the first outer partner recorded for the selected inner pair; it stays -1
            // when no inner pair remains.
            badPPNo = inPair.getSelAssociatedPPNo();
        }// end of if
       
       
        Iterator iter = outer.iterator();
       
       
        while(iter.hasNext())
        {
            TaggedPrimerPair pair = (TaggedPrimerPair)iter.next();
           
            int keepC = 0;
            for(int i=0; i < temp.size(); i++)
            {
                int num = ((Integer)(temp.toArray()[i])).intValue();
                if(pair.getPrimerPairNo() == num)
                {
                    keepC = 1;
                }// end of if
               
            }// end of for
           
            // An outer pair is dropped when no inner pair lists its number, or when it holds no
            // partners itself.
            if(keepC == 0)
            {
                iter.remove();
            }
            else {
            
                if(pair.getAssociatedPairs().size() == 0)
                {
                    iter.remove();
                }
                else {
                    if(pair.getPrimerPairNo() == badPPNo)
                    {
                        pair.setSelected(1);
                    }// end of if
                }// end of else
            }// end of else
        }// end of while
    
        // nestedPairs becomes the inner list object itself, with the surviving outer pairs
        // appended after the inner ones.
        nestedPairs = inner;
        nestedPairs.addAll(outer);
        
        // The list is empty only when nothing linked; the bundle message then replaces the
        // search's status text.
        if(nestedPairs.size() == 0)
        {
            statusMessage = PrimerBundle.getValue("NO_NESTED_PP_FOUND_MSG");
        }
        
    }// end of linkPairs    
   
    /**
     * Pairs without partners add nothing to collectTo and are removed through the iterator, which
     * keeps the walk valid while the list shrinks.
     */
    private void collectAssociated(List list, Collection collectTo)
    {
        Iterator iter = list.iterator();
   
        while(iter.hasNext())
        {
            TaggedPrimerPair taggedPair = (TaggedPrimerPair)iter.next();
           
            int origSize = taggedPair.getAssociatedPairs().size();
           
            collectTo.addAll(taggedPair.getAssociatedPairs());
           
            if(origSize == 0)
            {
                iter.remove();
            }// end of if
           
        }// end of while
    }// end of collectAssociated
    
    
    public String getStatusMessage()
    {
        return statusMessage;
    }
   
}// end of NestedPrimerSearch
