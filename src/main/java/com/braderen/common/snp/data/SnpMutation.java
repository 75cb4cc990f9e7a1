package com.braderen.common.snp.data;

import com.braderen.common.general.GeneralBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Saves information with regard to a wild type and its mutants.
 */
public class SnpMutation
{

    private String type = "";
    private String wildType;
    private String sequence;
    private List mutants;
    private List invalidMutants;
    private List pendingMutants;
    private boolean sameAsWildType = false;
    private boolean error = false;
    private String message = "";

    /****************************************************************************
     * Description : Creates a mutation with type, wild type and mutant sequence
     ****************************************************************************/
    public SnpMutation(String type, String wildType, String sequence)
    {
        this.type = type;
        this.wildType = wildType;
        this.sequence = sequence;
        this.mutants = new ArrayList();
        this.invalidMutants = new ArrayList();        
    }
    
    public SnpMutation(String sequence)
    {
        this.sequence = sequence;
        this.mutants = new ArrayList();
        this.invalidMutants = new ArrayList();        
    }
    public SnpMutation(String type, String wildType, List sequence)
    {
        this.type = type;
        this.wildType = wildType;
    
        mutants = new ArrayList();
        invalidMutants = new ArrayList();
        
        addMutations(sequence);
    }
    
    /**
     * Each string in the list is split, stripped of the wild type and classified in turn, adding
     * to the same mutant lists.
     */
    public void addMutations(List dList)
    { 
    	
    	for(int i = 0; i < dList.size();i++)
    	{
    		String temp = (String)dList.get(i);
    		
    		List sMutants = splitMutations(temp);
    		List wtRemoved = removeWildType(sMutants);
		classifyMutants(wtRemoved);
    		
		// The switch value is a constant -1, so only the default branch runs.
		switch (-1) {
        case 0:
            if (validateMnp()) {
                if ( getMutants().isEmpty()) {
                }
            }
            break;
        case 1:
            if (validateMnp()) {
                if ( getMutants().isEmpty()) {
                }
            }
            break;
        case 2:
            if (validateDip()) {
                if (getMutants().isEmpty()) {
                }
            }
            break;
        case 3:
            if (!validateMixed()) {
                if (getMutants().isEmpty()) {
                }
            }
            break;
        default:
            break;
    }
    	}
    }
    /****************************************************************************
     * Description : Method checking the length of the sequence base.
     ****************************************************************************/
    public boolean checkSequenceLength()
    {
        // Some tests to see if user has inputted a sequence base that is longer than 30
        /*
         * If the wildtype is length > 30 , the sequence is invalid, interrupt
         * here
         */
        if (wildType != null && wildType.trim().length() > 30)
        {
            return false;
        }

        /*
         * Check every item in the replaceSeq, if any item is longer than
         * 30 bases, it is invalid. We must remove these items so that type
         * inference is not triggered incorrectly.
         */
        List mutantList = removeWildType(splitMutations(sequence));
        // Walks backwards so removing an item does not skip the one after it.
        for (int i = mutantList.size() - 1; i >= 0; i--)
        {
            String item = ((String)(mutantList.get(i))).trim();
            if (item.length() > 30)
            {
                mutantList.remove(i);
            }
        }

        // Classification appends to the existing mutants and invalidMutants lists rather than
        // replacing them.
        classifyMutants(mutantList);
        
        if(invalidMutants.isEmpty())
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /*****************************************************************************
     * Description : Method use to infer type of the mutation from its mutants.
     *****************************************************************************/
    private void inferType()
    {
        List mList = getMutants();
            // User has not choosen a mutation type

            // decide the wild type
            
            if (mList.indexOf("-") == -1)
            {
                wildType = (String)mList.get(0);
            }
            else 
            {
                wildType = "-";
             }
            
              boolean typeInferred = false;
            
                // All items are Snp in length 
                if (mList.indexOf("-") == -1
                        && allSingleBase(mList))
                {
                    if (!typeInferred)
                    {
                       type = MutationLabels.SNP_LABEL;
                       mList.remove(0);
                       typeInferred = true;
                    }

                }

                // all the items are the same length as wildtype
                if (mList.indexOf("-") == -1
                      && allFullLength(mList) )
                {
                    if (!typeInferred)
                    {
                       type = MutationLabels.MNP_LABEL;
                       mList.remove(0);
                       typeInferred = true;
                    }
                }
                
                // a gapped list of more than two items with a multi-base item is mixed
                if(mList.indexOf("-") != -1 &&  mList.size() > 2 && hasMultiCharItem(mList))
                {
                    if(!typeInferred)
                    {
                        type = MutationLabels.MIXED_LABEL;
                        typeInferred = true;
                    }
                }
                else if(mList.size() >= 2)
                {
                    if(!typeInferred)
                    {
                        type = MutationLabels.DIP_LABEL;
                        // Without a gap the first item served as the wild type and is dropped;
                        // with a gap it stays for validateDip to remove.
                        if(mList.indexOf("-") == -1)
                        {
                            mList.remove(0);
                        }
                        typeInferred = true;
                    }
                }
            }
        
    /****************************************************************************
     * Description : Method use to determine if all the mutants are Single Base in length. 
     ****************************************************************************/    
    private boolean allSingleBase(List list)
    {
        // Starts false, so an empty list is never reported as all single bases.
        boolean isSingle = false;
        for (int i = 0; i < list.size(); i++)
        {
            String item = (String)list.get(i);
            if (item.length() != 1)
            {
                isSingle = false;
                break;
            }
            else
            {
                isSingle = true;
            }
        }
        return isSingle;
    }
    
    /****************************************************************************
     * Description : Method use to determine if all the mutants are full length.
     ****************************************************************************/
    private boolean allFullLength(List mList)
    {
        // Starts false, so an empty list is never reported as full length.
        boolean allFullLength = false;
        for (int p = 0; p < mList.size(); p++)
        {
            String item = (String)mList.get(p);
            if (item.length() != wildType.length())
            {
                allFullLength = false;
                break;
            }
            else
            {
                allFullLength = true;
            }
        }
        return allFullLength;
    }

    /****************************************************************************
     * Description : Method use to determine if one of the mutants contains more than one character. 
     ****************************************************************************/
    private boolean hasMultiCharItem(List list)
    {
        boolean isSingle = false;
        List valid = new ArrayList();
        for (int p = 0; p < list.size(); p++)
        {
            // Items are read from the mutants field, not from the list argument; only its size
            // bounds the loop.
            String item = (String)mutants.get(p);
            if (item.length() > 1)
            {
                isSingle = true;
                break;
            }
        }
        return isSingle;
    }
    /****************************************************************************
     * Description : Method use to determine if the mutation is valid.
     ****************************************************************************/
    public boolean isMutationValid()
    {
                // An empty or blank type triggers inference, which overwrites wildType and type.
                if (type.trim().length() == 0)
                {
                    inferType();
                }

                boolean valid = false;
    
                if (type.equals(MutationLabels.SNP_LABEL))
                {
                    valid = validateMnp();  
                }
                else if(type.equals(MutationLabels.MNP_LABEL)) // MNP
                {
                    valid = validateMnp();  
                }
                else if(type.equals(MutationLabels.DIP_LABEL)) // DIP
                {
                    valid = validateDip();   
                }
                else if (type.equals(MutationLabels.MIXED_LABEL)) // Mixed mutation
                {
                    valid = validateMixed();
                }
                
                // The message is only built on failure; on success any earlier message is left in
                // place.
                if(!valid)
                {
                    buildErrorMessage();
                }
                return valid;
            
    }
    
    /****************************************************************************
     * Description : generates the error message for the current mutation type
     ****************************************************************************/  
    public void buildErrorMessage()
    {
        if (type.equals(MutationLabels.SNP_LABEL))
        {
            buildSnpError();
        }
        else if(type.equals(MutationLabels.MNP_LABEL)) // MNP
        {
            buildMnpError();
        }
        else if(type.equals(MutationLabels.DIP_LABEL)) // DIP
        {
            buildDipError();
        }
        else if (type.equals(MutationLabels.MIXED_LABEL)) // Mixed mutation
        {
            buildMixedError();
        }
    }
    
    /****************************************************************************
     * Description : generate error message when mutations are not valid
     ****************************************************************************/      
    public void buildSnpError()
    {               
        String repSeqError = "";              
        /*
         * Construct single base replace sequence error 
         */
        
         if(this.isSameAsWildType()) // user has entered wildtype base
         {
             message = GeneralBundle.getValue("WILD_MUTANT_SAME_MSG5");
         } 
        
        List invalid;
        invalid = getInvalidMutants();

        repSeqError = formatMutants(invalid);

        // No valid mutants left and input not equal to the wild type: the general error replaces
        // any earlier message, and error stays false.
        if((this.getMutants().isEmpty() && !this.isSameAsWildType()))
        {
            message = repSeqError + GeneralBundle.getValue("MUTATION_ERROR_MSG1")
                                    +GeneralBundle.getValue("MUTATION_ERROR_MSG2")+ "\n"+GeneralBundle.getValue("HELP_LINK_CLICK_FOR_SUGGESTION");                     
                     
        }
        else if(repSeqError.trim().length() > 0)
        {
            message = repSeqError + GeneralBundle.getValue("MUTATION_ERROR_MSG1") +
                      GeneralBundle.getValue("MUTATION_ERROR_MSG2")+"\n"+GeneralBundle.getValue("HELP_LINK_CLICK_FOR_SUGGESTION");
            error = true;
        }
    }
    
    public void buildMnpError()
    {              
        String repSeqError = "";
        /*
         * Construct the message when user has an invalid mutation so that
         * user understands what is the wrong problem.
         */
               
        List invalid = getInvalidMutants();

        repSeqError = formatMutants(invalid);

        if(this.isSameAsWildType()) // user has entered wildtype base
        {
             message = GeneralBundle.getValue("WILD_MUTANT_SAME_MSG5");
        }
        
        if((this.getMutants().isEmpty() && !this.isSameAsWildType()))
        {
            message = repSeqError + GeneralBundle.getValue("MUTATION_ERROR_MSG1") +
                                    GeneralBundle.getValue("MUTATION_ERROR_MSG2")+"\n"+GeneralBundle.getValue("HELP_LINK_CLICK_FOR_SUGGESTION");            			
        }
        else if(repSeqError.trim().length() > 0)
        {
            message = repSeqError + GeneralBundle.getValue("MUTATION_ERROR_MSG1")+
                      GeneralBundle.getValue("MUTATION_ERROR_MSG2")+"\n"+GeneralBundle.getValue("HELP_LINK_CLICK_FOR_SUGGESTION");
            error = true;
        }

    }
    
    public void buildDipError()
    {            
            String repSeqError = "";
     
            /*
             * Construct the DIP replace sequence error 
             */
            
            List invalid = getInvalidMutants();

            repSeqError = formatMutants(invalid) ;
            if(this.isSameAsWildType()) // user has entered wildtype base
            {
                 message = GeneralBundle.getValue("WILD_MUTANT_SAME_MSG5");
            }
                  
            if((this.getMutants().isEmpty() && !this.isSameAsWildType()))
            {
                message = repSeqError + GeneralBundle.getValue("MUTATION_ERROR_MSG1") +
                                    GeneralBundle.getValue("MUTATION_ERROR_MSG2")+"\n"+GeneralBundle.getValue("HELP_LINK_CLICK_FOR_SUGGESTION");    
            }
            else if(repSeqError.trim().length() > 0)
            {
                message = repSeqError + GeneralBundle.getValue("MUTATION_ERROR_MSG1") +
                          GeneralBundle.getValue("MUTATION_ERROR_MSG2")+"\n"+GeneralBundle.getValue("HELP_LINK_CLICK_FOR_SUGGESTION");
                error = true;
            }        
    }
    
    public void buildMixedError()
    {            
        String repSeqError = "";
        List invalid = getInvalidMutants();
        repSeqError = formatMutants(invalid);
        
        // With no valid mutants, MIXED_SINGLE_MUTANT_MSG is used when invalid items exist, else
        // the general message.
        if(this.getMutants().isEmpty())
        {
            if( repSeqError.trim().length()== 0)
            {
                message = repSeqError + GeneralBundle.getValue("MUTATION_ERROR_MSG1") +
                                        GeneralBundle.getValue("MUTATION_ERROR_MSG2")+"\n"+GeneralBundle.getValue("HELP_LINK_CLICK_FOR_SUGGESTION");                    	
            }
            else
            {
                message = repSeqError + GeneralBundle.getValue("MIXED_SINGLE_MUTANT_MSG");
            }
        }
        else if(repSeqError.trim().length() > 0)
        {
            message = repSeqError + GeneralBundle.getValue("MUTATION_ERROR_MSG1") +
                      GeneralBundle.getValue("MUTATION_ERROR_MSG2")+"\n"+GeneralBundle.getValue("HELP_LINK_CLICK_FOR_SUGGESTION");
            error = true;
        }
    }

    public boolean hasError()
    {
        return error;
    }
    
    public String getMessage()
    {
        return message;
    }
    
       /*****************************************************************************
     * Description : Method use to format mutants.
     ****************************************************************************/
     public String formatMutants(List mutants)
     {
         // Removes the gap from the passed list itself before formatting; an empty list gives "",
         // otherwise the List form such as "[AX, Q]".
         int wtIndex = mutants.indexOf("-");
         
         if(wtIndex != -1)
         {
            mutants.remove(wtIndex); 
         }
         
         String formatMutant = "";
         
         if(!mutants.isEmpty())
         {
            formatMutant = mutants.toString();            
         }
         
         return formatMutant;
     }
     
    /*****************************************************************************
     * Description : Method to help remove wild type in the mutant list.            
     ****************************************************************************/
    public List removeWildType(List mList)
    {

        List newMutants = null;

        // With a gap present the list is returned as is, not copied, so later changes to the
        // result also change the input list.
        boolean containsGap = (mList.indexOf("-") != -1);

        if (!containsGap)
        {

            newMutants = new ArrayList(); 
     

            for (int i = 0; i < mList.size(); i++)
            {
                String item = (String)mList.get(i);
                if (!item.equals(wildType))
                {
                    newMutants.add(item);
                }
                else if(mList.size() == 1)
                {
                	sameAsWildType = true;
                }
            }

            
        }
        else
        {
            newMutants = mList;
        }

        return newMutants;
    }
      
    /*
     * Sorts the items into valid nucleotide mutants and invalid mutants.
     */
    public void classifyMutants(List mList)
    {
    	
        // hasNoGap is computed but the loop below decides per item.
        boolean hasNoGap = (mList.indexOf("-") == -1)  ? true : false ;
        
        // The pattern matches any run of A, T, C, G or gap in either case, including the empty
        // string.
        Pattern pattern = Pattern.compile("(A|T|C|G|-)*",Pattern.CASE_INSENSITIVE);
        
        for(int i = 0; i < mList.size();i++)
        {
            String item = (String)mList.get(i);

            // A gap mixed with other characters, such as "A-", is always invalid; only a lone "-"
            // is kept as a gap.
            if(item.indexOf("-") != -1 && item.length() > 1) // check if item contains a wrong position of gap
            {
                // add this item into invalid mutants
                invalidMutants.add(item);
                
            }
            else if(item.indexOf("-") == 0 && item.length() == 1) // check if its only a gap
            {
                // this item could be a wild type gap 
                mutants.add(item);
            }
            else if(item.indexOf("-") == -1)
            {
                // validates if the item is a nucleotide sequnece
                Matcher matcher = pattern.matcher(item);
                
                if(matcher.matches())
                {
                    // nucleotide sequence is correct 
                    // add item into mutants
                    mutants.add(item);
                }
                else
                {
                    // nucleotide sequence is not correct
                    // add item into invalid mutants
                    invalidMutants.add(item);
                }
                
            }
        }
        
    }
    
    /*
     * Validates that every item differs from the wildtype and has its length.
     * This method also moves any items that are not valid to the invalid mutants.
     */ 
    public boolean validateMnp()
    {
        List lengthInvalid = new ArrayList();
        
        // Earlier invalid items are discarded, so only items that equal the wild type or differ in
        // length from it end up invalid.
        invalidMutants = new ArrayList();
        // Store items that equal the wildtype or are not the same length as it
        for(int i = 0; i < mutants.size();i++)
        {
            String item = (String)mutants.get(i);
            
            if(item.equals(wildType))
            {
                lengthInvalid.add(item);
            }
            else if(item.length() != wildType.length())
            {   // every one must be the same length.
                lengthInvalid.add(item);
            }
        }
        
        if(!lengthInvalid.isEmpty())
        {
            mutants.removeAll(lengthInvalid);
            invalidMutants.addAll(lengthInvalid);
        }
        
        boolean valid = true;
        
        // Fails when anything was rejected or nothing valid remains.
        if(!invalidMutants.isEmpty() || mutants.isEmpty())
        {
            valid = false;
        }        

        return valid;
    }
    
 /*
  * Validates Mixed mutation
  * A mixed mutation consists of three or more items including a gap,
  * and not all of the remaining items may be single bases
  */    
    public boolean validateMixed()
    {
            if(invalidMutants != null)
            {                
                invalidMutants.clear();
            }
            
            // Fewer than three items, gap included, moves the whole set to invalid.
            if(mutants.size() < 3)
            {
                // the whole mutation must be marked as invalid
                invalidMutants.addAll(mutants);
                mutants.clear();
                return false;
            }
                // three or more items from here on
                if(mutants.indexOf("-") == -1)
                { // no gaps in this mixed mutation
                  // the whole mutation must be marked as invalid
                  invalidMutants.addAll(mutants);
                  mutants.clear();
                  return false;
                }
              
                // Remove the gap and reject the mutation if every
                // remaining item is a single base
                int wType = mutants.indexOf("-");
                // The gap is removed from mutants before counting single-base items, so a valid
                // result leaves mutants without the gap.
                mutants.remove(wType);
                
            	List errorList = new ArrayList();
            	
            	for(int i = 0 ; i < mutants.size(); i++)
            	{
            		String curItem = (String)mutants.get(i);
            		if(curItem.length() == 1)
            		{
            			errorList.add(mutants.get(i));
            		}
            	}
            	
            	
            	if(errorList.size() == mutants.size())
            	{
            		invalidMutants.addAll(errorList);
            		mutants.clear();
            		return false;
            	}
				
               
                return true;
            
    }
 
    /*
     * Validates a DIP mutation.
     * The gap is removed from the mutant list and the rejected items
     * are moved to the invalid mutants.
     */    
    public boolean validateDip()
    {        
            if(invalidMutants != null)
            {
               invalidMutants.clear();
            }
            
            List badMutants = new ArrayList();
            List sameAsWild = new ArrayList();
             
            boolean containsGap = false;
            
            if(mutants.indexOf("-") != -1) {
                containsGap = true;
            }
            
            for (int i = 0; i < mutants.size(); i++)
            {
                String item = (String)mutants.get(i);
                
                if(containsGap)
                {
                    
                    // With a gap, multi-base items are rejected unless the list is exactly a gap
                    // and one item, e.g. [-, AT] passes.
                    if(mutants.size() != 2 && item.trim().length() != 1)
                    {
                        badMutants.add(item);
                    }
                }
                else
                {
                    // items as long as the wildtype are rejected
                    // when every mutant is of that length
                    if(item.trim().length() == wildType.length())
                    {
                        sameAsWild.add(item);
                    }
                }
                
            }
            
            int wType =  mutants.indexOf("-");
            
            if(wType != -1)
            {
                mutants.remove(wType);
            }
            
            if(badMutants.isEmpty() && sameAsWild.isEmpty())
            {
                // nothing to check, number of mutations are ok.
            }
            else
            {
                // Full-length items are only rejected when every remaining mutant has that length.
                if(mutants.size() == sameAsWild.size())
                {
                    badMutants.addAll(sameAsWild);
                }
                
                mutants.removeAll(badMutants);
                invalidMutants.addAll(badMutants);                               
            }
            
            boolean valid = true;
            
            if(!invalidMutants.isEmpty() || mutants.isEmpty())
            {
                valid = false;
            }
            return valid;
            
    }

    /*
    *  Splits the input on '/' and ',' and returns a list containing just
    *  the distinct mutations, with a gap placed first.
    */    
  
    public List splitMutations(String str) 
    {
        List mutantList = new ArrayList();
        // buf and index are advanced per token but never read for the result; the list is built
        // from the tokenizer alone.
        StringBuffer buf = new StringBuffer(str + "/");
        int index = buf.indexOf("/");
        // Both "/" and "," separate items, and repeated tokens are kept once, so "A/T,A" gives [A,
        // T].
        StringTokenizer st = new StringTokenizer(str, "/,");
        while (st.hasMoreTokens()) 
        {
            String token = st.nextToken();
           
            // a token with a gap and no bases counts as the gap
           
            if(token.indexOf("-") != -1 && token.indexOf("A") == -1 && token.indexOf("C") == -1 && token.indexOf("T") == -1 && token.indexOf("G") == -1)
            {
               if(mutantList.indexOf("-") == -1)
               {
                   // add a single gap item
                   mutantList.add("-");
               }
               // remove the not needed characters
               buf = buf.delete(0,index + 1);
               index = buf.indexOf("/");
            }
            else if(token.equals("") || token.trim().length() == 0 )
            {
                // check if its an empty string
                buf = buf.delete(0,index + 1);
                index = buf.indexOf("/");
            }
            else
            {
                // add item into mutants if its not already in the list
                if (mutantList.indexOf(token) == -1)
                {
                   mutantList.add(token);
                }   
                
                buf = buf.delete(0,index + 1);
                index = buf.indexOf("/");
                
            }
        }
        
        int gap = mutantList.indexOf("-");
        
        // The gap is moved to index 0 so later steps can treat the first item as the wild-type
        // slot, e.g. "A/-/T" gives [-, A, T].
        if(gap != -1)
        {
            int temp = mutantList.indexOf("-");
            if(temp != 0)
            {
                // gap is not start index, must remove this item
                // and place it in the start index
                mutantList.remove(temp);
                mutantList.add(0,"-");

            }
        }

        return mutantList;      
    } 
    
    public List getInvalidMutants() {
        return invalidMutants;
    }

    public String getType()
    {
        return type;
    }

    public void setInvalidMutants(List invalidMutants) {
        this.invalidMutants = invalidMutants;
    }

    public List getMutants()
    {
        return mutants;
    }
    
    public String getWildType()
    {
        return wildType;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setWildType(String wildType)
    {
        this.wildType = wildType;
    }

    public boolean isSameAsWildType() {
        return sameAsWildType;
    }

    public void setSameAsWildType(boolean sameAsWildType) {
        this.sameAsWildType = sameAsWildType;
    }

    public List getRejectedMutants()
    {
        return invalidMutants;
    }
    public void setMutants(List mutants) {
        this.mutants = mutants;
    }
    
}
