/*
 * Turns flank text with bracketed variants, such as ACG[A/G]TT, into a plain base sequence plus
 * one SnpRange per accepted variant. parseSequence walks the bracket pairs from left to right. It
 * copies the text outside the brackets and the first allele inside them into sequence, and records
 * each variant's 1-based start. The sequence and entries fields grow across calls, so each flank
 * needs a fresh instance.
 */
package com.braderen.common.snp.report;

import com.braderen.common.general.data.CancelToken;
import com.braderen.common.snp.data.SnpMutation;
import com.braderen.common.snp.data.SnpRange;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <p>Title: SnpFlankParser</p>
 *
 */
public class SnpFlankParser {

 List entries = new ArrayList();
  
  String sequence= "";
  private CancelToken listener = null;

public String getSequence() {
	return sequence;
}

public List getEntries() {
	return entries;
}
  
  /**
   * 
   * SnpFlankParser Contructor
   * 
   */
  public SnpFlankParser() {
  }
  
  public String parseSequence(String unfilteredFlank) {
    // Keeps bases, ambiguity codes, brackets, slash and '-', and drops everything else before the
    // brackets are matched.
    String validChars = "atgcATGCMRWSYKVHDBN[/]-";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < unfilteredFlank.length(); i++) {
      for (int k = 0; k < validChars.length(); k++) {
        char c = unfilteredFlank.charAt(i);
        if (c == validChars.charAt(k)) {
          sb.append(c);
          break;
        }
      }
    }
    
    String flank = sb.toString();
    int indexCurrent = 0;
    int indexFlankStart = -1;
    int indexFlankEnd = -1;
    String snpString = "";
    String strSubstring;  
    while (true) {
      indexFlankStart = flank.indexOf("[", indexCurrent);
      indexFlankEnd = flank.indexOf("]", indexCurrent);
      // Stops when either bracket is missing; the remaining text is appended after the loop.
      if (indexFlankStart == -1 || indexFlankEnd == -1) break;    
      
      if (indexFlankStart > -1 && indexFlankStart < indexFlankEnd) {
        sequence = sequence  + flank.substring(indexCurrent, indexFlankStart);
        sequence = filterBases(sequence);
        
        String formatsb = "";
        // If another '[' opens before this ']', the text up to it is treated as plain sequence and
        // the inner '[' starts the variant.
        if (flank.indexOf("[", indexFlankStart+1) != -1 && flank.indexOf("[",
          indexFlankStart+1) < indexFlankEnd) {
          
          sequence = sequence + flank.substring(indexFlankStart,
            flank.indexOf("[", indexFlankStart+1));
          sequence = filterBases(sequence);
          indexFlankStart = flank.indexOf("[", indexFlankStart+1);
        }
        strSubstring = flank.substring(indexFlankStart + 1, indexFlankEnd);
        
        int tmpIndexFlankStart = strSubstring.lastIndexOf("[");
        if (tmpIndexFlankStart != -1) {
          sequence = sequence + strSubstring.substring(0, tmpIndexFlankStart)
            ;
          sequence = filterBases(sequence);
          strSubstring = strSubstring.substring(tmpIndexFlankStart + 1);
        }
        
        String firstStr = "";
        StringTokenizer stk = new StringTokenizer(strSubstring, "/", false);
        
        try {
          firstStr = stk.nextToken();
        }
        catch (Exception ex) { }
        String dipCase = "";
        int firstStrFlankStart;
        
        // The start is recorded before the first allele is added, so ACG[A/G] starts at 4. A first
        // allele beginning with '-' adds nothing, so AC[-/T]G records 3 and yields ACG.
        if (!firstStr.startsWith("-")) {
          firstStrFlankStart = sequence.length() +1;
          sequence = sequence + firstStr;
          sequence = filterBases(sequence);
        } else {
          firstStrFlankStart = sequence.length() +1;
          String tmpSeq = "";
          dipCase = "DIP case A";
        }
                 
        indexCurrent = indexFlankEnd + 1;
        SnpMutation sm = new SnpMutation(strSubstring);
        sm.checkSequenceLength();
        sm.isMutationValid();
        java.util.List parsedSnps = sm.getMutants();
        // A range is recorded only when SnpMutation finds mutants and the wild type is shorter
        // than 30 characters; otherwise the first allele stays in the sequence but no entry is
        // added.
        if (!parsedSnps.isEmpty() && sm.getWildType().length() <30) {
        
          String bas = "";
          String wildtype = sm.getWildType();
          String type = sm.getType();
          snpString = "[";
          for (int n = 0; n < parsedSnps.size(); n++) {
            snpString += parsedSnps.get(n).toString();
            bas += parsedSnps.get(n).toString();
            if (n != parsedSnps.size() -1) bas += "/";
          }
          
          snpString = snpString + "]";
          SnpRange newRange = new SnpRange();
          newRange.setStartPos(firstStrFlankStart);
          newRange.setFeatureKey(wildtype);
          newRange.setComment(snpString);
          newRange.setBaseSequence(wildtype + "/" + bas);
          newRange.setFeatureType(type);
          entries.add(newRange);
         }
        
      }
      else {
        // When a ']' comes before the next '[', the text up to the '[' is copied and the search
        // resumes there; filterBases drops the stray ']'.
        sequence = sequence  + flank.substring(indexCurrent, indexFlankStart);
        sequence = filterBases(sequence);
        indexCurrent = indexFlankStart;
        continue;
      }
    }
    sequence = sequence + flank.substring(indexCurrent);
    sequence = filterBases(sequence);
    return sequence;
  }  
  
  public void setListener(CancelToken listener) {
    this.listener = listener;
  }
    
  /**
   * Keeps only base and ambiguity letters, removing brackets, slashes and '-'.
   */
  public String filterBases(String text) {
    String validChars = "atgcATGCMRWSYKVHDBN";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      for (int k = 0; k < validChars.length(); k++) {
        char c = text.charAt(i);
        if (c == validChars.charAt(k)) {
          sb.append(c);
          break;
        }
      }
    }
    return sb.toString();
  }
}
