/*
 * Parses text BLAST output, read line by line from a BufferedReader, into CHomologySeq hits, each
 * with a list of HomologyRegion ranges, and copies every line it reads into htmlBuffer. parse2
 * runs one pass: readHeader scans up to the summary heading, readSequenceLines builds one sequence
 * per summary line, readRegions reads each hit's alignment sections up to the next hit's anchor,
 * and applyFilters sets checked flags from the thresholds in BlastSettings. The reader, htmlBuffer
 * and pendingLine are shared by these steps, so they must run in this order. Fields are never
 * reset, so one instance serves one parse. Cancellation is polled through the current thread's
 * interrupt flag.
 */
package com.braderen.common.blast.format;

import com.braderen.common.blast.BlastBundle;
import com.braderen.common.blast.data.BlastSettings;
import com.braderen.common.blast.data.CHomologySeq;
import com.braderen.common.blast.data.HomologyRegion;
import com.braderen.common.general.data.TextBuffer;
import com.braderen.common.general.utility.GeneralUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Reads and parses the Blast result data
 */
public class BlastResultParser{
  /**
   * Counts calls to readSequenceScore, which uses the first call (count 1) to decide its e-value
   * rule.
   */
  private int sequenceCount                 = 0;
  private int programType                   = 1;
  public static final String NOT_SUPPORTED_FORMAT = "NOT_SUPPORTED_FORMAT";
  private int savedProgramType;
  /**
   * Set from the first header line mentioning "total letters"; 0 means nothing has been parsed
   * yet.
   */
  private int totalLetters                  = 0;
  private BlastSettings options;
  private boolean continueParsing           = true;
  /**
   * Holds the line that ended the previous readRegions call, which is the next hit's anchor, so
   * the next call can tell it is already past that anchor.
   */
  private String pendingLine                = "";
  private boolean isTabularFormat           = false;
  /**
   * Caps how many entries parseSequenceLine adds to messages; the summary loop also uses it as a
   * stop limit when continueParsing is false.
   */
  private final int maxSequences            = 3;
  private TextBuffer htmlBuffer;
  private List messages                     = new ArrayList();
  private List sequences                    = new ArrayList();
  private boolean hasSignificantSimilarity  = true;
  private boolean sawAlignmentHeader        = false;
  private BufferedReader reader;
  private boolean cancelled;
  /**
   * modeNone and modeOne are the values of getThrshldCondVal that select AND or OR when both the
   * e-value and the identity filters are on.
   */
  private final int modeNone                = 0;
  private final int modeOne                 = 1;

  /**
   *Returns the HTMLBuffer containing HTML source for the Blastresults
   */
  public TextBuffer getHtmlBuffer(){
    return htmlBuffer;
  }
  /**
   *Constructor
   *@param reader the BufferedReader that cointains the Blast result
   *@param options the current Blast options
   */
  public BlastResultParser(BufferedReader reader, BlastSettings options){
    cancelled         = false;
    this.reader       = reader;
    this.options      = options;
    // The program type decides which alignment sections readRegions and applyFilters handle (types
    // 1, 2 and 3).
    programType       = this.options.getProgramType();
    htmlBuffer        = new TextBuffer();
    if(options.getFormatType()==6){
      isTabularFormat = true;
    }
  }

  /**
   *Returns the list of CHomologySeq instances
   */
  public List getSequences() {
    return sequences;
  }

  /**
   *Parses the Blast results
   */
  public List parse2() throws IOException {
    checkCancelled();
    if(!cancelled){
      readHeader();
    }
    // Snapshot taken once the header has been read; getSavedProgramType returns this value.
    savedProgramType = programType;
    if(hasSignificantSimilarity==false){
      messages.add(BlastBundle.getValue("NO_SIG_SIM_FOUND"));
      return messages;
    }
    checkCancelled();
    // When cancelled, the missing-header message is skipped and parsing falls through;
    // readSequenceLines then stops at once because it tests cancelled first.
    if(!cancelled){
      if(sawAlignmentHeader==false){
        messages.add(BlastBundle.getValue("NO_SIG_ALG_FOUND"));
        return messages;
      }
    }
    readSequenceLines();
    // When continueParsing is false, no regions are read: the rest of the input is only copied
    // into htmlBuffer.
    if(!cancelled && continueParsing==false){
      String line = "";
      while(!cancelled && (line = reader.readLine()) != null){
        line = GeneralUtility.replaceAllOccurrences(line, "<a name = ", "<a name=");
        htmlBuffer.appendFiltered(line + System.getProperty("line.separator"));
        checkCancelled();
      }
      return messages;
    }
    List regionList = null;
    for (int i = 0; i < sequences.size(); i++) {
      CHomologySeq seq = (CHomologySeq) sequences.get(i);
      // The last hit has no following anchor, so its regions run until the "Matrix:" line that
      // follows the alignments.
      String nextLink = "Matrix:";
      if(i+1 < sequences.size()){
        // The anchor of the next hit marks where this hit's alignment text ends, for example "<a
        // name=REF2></a>".
        nextLink = "<a name=" + ((CHomologySeq)sequences.get(i+1)).getLink() + "></a>";
      }
      regionList = readRegions(seq, nextLink);
      seq.setHomologyRegionList(regionList);
      checkCancelled();
      if(cancelled){
        break;
      }
    }
    applyFilters(regionList);
    if(!cancelled){
      String line = "";
      // Copies the remaining input into htmlBuffer so the HTML output holds the whole report.
      while(!checkCancelled() && (line = reader.readLine()) != null){
        line = GeneralUtility.replaceAllOccurrences(line, "<a name = ", "<a name=");
        htmlBuffer.appendFiltered(line + System.getProperty("line.separator"));
      }
    }
    // Check if any hits are there after fillout
    Iterator iter = sequences.iterator();
    // Hits whose alignments yielded no region are dropped. Iterator.remove is used so the list can
    // shrink during the walk.
    while(!checkCancelled() && iter.hasNext()){
      CHomologySeq seq = (CHomologySeq)iter.next();
      List l = seq.getHomologyRegionList();
      if(l.isEmpty()){
        iter.remove();
      }
    }
    return messages;
  }

  private void applyFilters(List regionList)
  {
    CHomologySeq seq;
    double eValue;
    float identities;

    for (int i = 0; i < sequences.size(); i++)
      {
        // For program types 1, 2 and 3 the hit-level e-value is parsed and the hit is marked
        // checked before its regions are tested.
        if( (programType==3)
            || (programType==1)
            || (programType==2))
            {
            // sequence region
            seq = (CHomologySeq) sequences.get(i);
            eValue = 0;
            try{
              Double d = Double.valueOf(seq.getEValue());
              eValue = d.doubleValue();
            }
            catch(NumberFormatException e)  {
             // A value such as "e-30" fails Double.valueOf; prefixing "1" makes "1e-30", which
             // parses.
             if (seq.getEValue().indexOf('e') == 0)
               {//  has e.g. -30 as exponent
                StringBuilder buf = new StringBuilder("1");
                buf.append(seq.getEValue());
                Double d = Double.valueOf(buf.toString());
                eValue = d.doubleValue();
               }
            }
            identities = seq.getIdentities();

            seq.setChecked(true);
        }
          seq = (CHomologySeq) sequences.get(i);
          for(Iterator it = seq.getHomologyRegionList().iterator();it.hasNext();){
            HomologyRegion region = (HomologyRegion)it.next();
            eValue = 0;

            try{
              eValue = Double.valueOf(region.getEVal());
            }
            catch(NumberFormatException e)  {
             // A region value such as "e-30" gets a leading "1", giving 1e-30.
             if (region.getEVal().indexOf('e') == 0)
               {//  has e.g. -30 as exponent
                 eValue = Double.valueOf(new StringBuilder("1").append(region.getEVal()).toString());
               }
            }
            identities = region.getIdentities();
            //check wether there is a filter
            if(options.isEValCondSelected()==true && options.isIValCondSelected()==true){
              if(options.getThrshldCondVal()==modeNone){
                if(eValue <= options.getThrshldEVal() && identities > options.getThrshldIdenVal()){
                  region.setChecked(false);
                }
                else{
                  region.setChecked(true);
                }
              }
              else if(options.getThrshldCondVal() == modeOne){
                if(eValue <= options.getThrshldEVal() || identities > options.getThrshldIdenVal()){
                  region.setChecked(false);
                }
                else{
                  region.setChecked(true);
                }
              }//end if modeone
            }//end if exclude multiple filter
            else if(options.isEValCondSelected()==true && options.isIValCondSelected()==false){
              if(eValue <= options.getThrshldEVal()){
                region.setChecked(false);
              }
              else{
                region.setChecked(true);
              }
            }//end if eValue filter
            else if(options.isEValCondSelected()==false && options.isIValCondSelected()==true){
              if(identities > options.getThrshldIdenVal()){
                region.setChecked(false);
              }
              else{
                region.setChecked(true);
              }
            }//end if i dentity filter
            //uncheck full-length hits with 100% identity and a non-zero e-value
            if(options.isHomologyCondSelected()==true){
              // Both ends are inclusive, so a region from 1 to 50 has a length of 50. It counts as
              // full-length only when this equals the configured query length.
              int regionLength = region.getToVal() - region.getFromVal() + 1;
              // Only the exact strings "0" and "0.0" count as a zero e-value; the test is on text,
              // not on the parsed number.
              boolean isEZero = (region.getEVal().equals("0") || region.getEVal().equals("0.0"))?
                                       true: false;
              if(regionLength==options.getQueryLength() && region.getIdentities()==100 && isEZero==false){
                region.setChecked(false);
              }
            }//end if full identity filter
          }//end for regions to check
      }// for sequences
  }

  private void readHeader() throws java.io.IOException
  {
    String line = "";
    while (((checkCancelled())==false) && ((line = reader.readLine()) != null))
      {
          // Removes the spaces in "<a name = " so that the later anchor searches for "<a name="
          // plus a link match.
          line = GeneralUtility.replaceAllOccurrences(line, "><a name = ", "><a name=");
          htmlBuffer.appendFiltered(line + System.getProperty("line.separator"));
          // Locale.ENGLISH keeps lower-casing independent of the default locale.
          if ((totalLetters == 0) && (line.toLowerCase(Locale.ENGLISH).indexOf("total letters") != -1))
            {
              totalLetters = parseTotalLetters(line);
            }
          // The summary heading ends the header; the reader is left just after it, for
          // readSequenceLines.
          if (line.indexOf("Sequences producing significant alignments:") != -1)
          {
              sawAlignmentHeader = true;
              break;
          }
          else if((htmlBuffer.indexOf2("No significant similarity found")
                   !=-1)
              || htmlBuffer.indexOf2("No hits found")!=-1){
            hasSignificantSimilarity = false;
          }
      }   //   while
  }   //   function readHeader

  /**
   * Takes the first whitespace token, drops commas and parses it, so "1,234 total letters" gives
   * 1234. On failure it returns 0, which lets readHeader try again on a later matching line.
   */
  private int parseTotalLetters(String s)
  {
    int index = 0;
    try
      {
        StringTokenizer tok = new StringTokenizer(s);
        String str = tok.nextToken();
        str = GeneralUtility.replaceAllOccurrences(str, ",", "");
        index = Integer.parseInt(str);
      }
    catch (Exception e)
      {
        e.printStackTrace();
      }
    return index;
  }

  // Read Sequence lines and add to SequenceList
  private void readSequenceLines() throws java.io.IOException
  {
    String line = "";
    // The loop tests the cancelled field and refreshes it from the interrupt flag at the end of
    // each pass, so a cancel is noticed one line late.
    while(cancelled==false &&(line = reader.readLine()) != null){
      line = GeneralUtility.replaceAllOccurrences(line, "<a name = ", "<a name=");
      htmlBuffer.appendFiltered(line + System.getProperty("line.separator"));
      // stop at the end of the summary block
      if ((line.toUpperCase(Locale.ENGLISH).startsWith("</PRE>"))
          || ((continueParsing==false) && (sequences.size()>=maxSequences))
          || (line.toUpperCase(Locale.ENGLISH).startsWith("</FORM>") )
          || ((continueParsing==false) && (sequences.size()>=maxSequences)))
      {
        break;
      }
    // Parse lines
      if(line.trim().length()!=0)
      {
      parseSequenceLine(line);
      }
    cancelled = Thread.currentThread().isInterrupted();
    }
  }

  /**
   * Splits a summary line into reference, definition, link, score and e-value. Example: "<a
   * href=x>REF1</a> Some protein <a href=#REF1>45</a> 2e-05" splits on '<' and '>' into reference
   * "REF1", definition "Some protein", link "REF1" (the text after '#'), score "45" and e-value
   * "2e-05". Without a leading "<A", the first whitespace token is the reference and the text up
   * to the next '<' is the definition.
   */
  private boolean parseSequenceLine(String line){
    // a sequence line holds reference, definition, score and e-val
    CHomologySeq seq = new CHomologySeq();
    StringBuffer strBfr = new StringBuffer();
    int index = 0;
    
    StringTokenizer tor = new StringTokenizer(line);
    String tmp = "";
    if (line.toUpperCase(Locale.ENGLISH).startsWith("<A")) {
      tmp = tor.nextToken("<>");
      tmp = tor.nextToken("<>");
      seq.setSeqReference(tmp.trim());
      tmp = tor.nextToken("<>");
      tmp = tor.nextToken("<>");
      seq.setSeqDefinition(tmp.trim());
    } else {
      tmp = tor.nextToken();
      seq.setSeqReference(tmp.trim());
      // nextToken with a new delimiter set continues from the current position, so the definition
      // is the text from after the reference up to the next '<'.
      tmp = tor.nextToken("<>");
      seq.setSeqDefinition(tmp.trim());
    }
    tmp = tor.nextToken("<>");
    tmp = tmp.trim();
    seq.setLink(tmp.substring(tmp.indexOf("#") +1));
    tmp = tor.nextToken("<>").trim();
    seq.setScore(tmp);
    // skip till expect
    tmp = tor.nextToken("<>").trim();
    tmp = tor.nextToken("<>").trim();
    seq.setEValue(tmp);
    try{
      // A hit whose e-value text is exactly "0.0" starts out unchecked.
      if(tmp.equals("0.0")){
        seq.setChecked(false);
      }
    }catch(NumberFormatException nE){
      seq.setChecked(true);
    }
    // Adds the trimmed strBfr text to messages until messages holds maxSequences entries.
    if(messages.size()<maxSequences)
    {
        messages.add(strBfr.toString().trim());
    }
    sequences.add(seq);
    return true;
  }

  /**
   * Reads one hit's alignment text and returns its regions. Query rows that follow on from each
   * other are merged, so "Query 1..60" and then "Query 61..120" give a single region 1..120. The
   * line that ends the hit is kept in pendingLine and is not read again.
   */
  private List readRegions(CHomologySeq seq, String nextLink) throws java.io.IOException {
    List homRegionList = new ArrayList();
    String line = "";
    nextLink = GeneralUtility.replaceAllOccurrences(nextLink,"<a name = ", "<a name=");
    pendingLine = GeneralUtility.replaceAllOccurrences(pendingLine,"<a name = ", "<a name=");
    // If the previous call stopped on this hit's anchor, the reader is already past it; otherwise
    // lines are skipped until the anchor appears.
    if (pendingLine.indexOf("<a name=" + seq.getLink() + "></a>") == -1) {
        while (checkCancelled() == false && (line = reader.readLine()) != null) {
            line = GeneralUtility.replaceAllOccurrences(line, "<a name = ", "<a name=");
            htmlBuffer.appendFiltered(line + System.getProperty("line.separator"));
            if (line.indexOf("<a name=" + seq.getLink() + "></a>") != -1) {
                break;
            }
        }
    }
    if(checkCancelled() ==false){
      seq.setChecked(true);
    }
    // A region of (-1, -1) means no region is open yet; it is never added to the list.
    HomologyRegion homRegion = new HomologyRegion(-1, -1);
    HomologyRegion actualHomRegion = null;
    String eVal = "";
    boolean selChecked = true;
    int sectionCount = 0;
    float identities = 0;
    while(checkCancelled()==false && (line = reader.readLine()) != null){
       line = GeneralUtility.replaceAllOccurrences(line,"<a name = ","<a name=");
      htmlBuffer.appendFiltered(line + System.getProperty("line.separator"));
      // The closing line goes to pendingLine, and the open region is flushed before the loop ends.
      if ((line.indexOf(nextLink) != -1) || (line.indexOf("Matrix:") != -1)) {
        pendingLine = line;
        if ((homRegion.getFromVal() != -1)
            && (homRegion.getToVal() != -1)) {
          addToList(homRegionList, homRegion);
        }
        break;
      }
      if (((programType == 2 && (line.indexOf("Score") != -1)))
          || ((programType == 1) && line.indexOf("Score") != -1)
          || ((programType == 3) && (line.indexOf("Score") != -1)))
      {
        sectionCount++;
        eVal = parseExpect(line);
        // The line after the Score line holds the identities. It is read here directly, so it is
        // appended to htmlBuffer by hand to keep the HTML complete.
        String t = reader.readLine();
        identities = parseIdentities(t);
        seq.setIdentities(identities);
        t = GeneralUtility.replaceAllOccurrences(t, "<a name = ", "<a name=");
        htmlBuffer.appendFiltered(t + System.getProperty("line.separator"));
        selChecked = isNotFullIdentity(t);
        // Only the first alignment section of a hit sets the hit's checked flag, and only when the
        // format type is 2 and totalLetters is not 1.
        if ((sectionCount == 1) && (options.getFormatType() == 2) && (totalLetters != 1))
          seq.setChecked(selChecked);
      }
      else if ((line.indexOf("Query") != -1) || (line.indexOf("Query:") != -1)) {
        // here we have an actual area for display
        actualHomRegion = parseRegion(line);
        actualHomRegion.setEVal(eVal);
        actualHomRegion.setChecked(selChecked);
        actualHomRegion.setIdentities(identities);
        actualHomRegion.setChecked(selChecked);
        //check wether it is possibnle to join two regions
        if(homRegion.getFromVal()==-1 && homRegion.getToVal()==-1){
          homRegion = actualHomRegion;
        }
        else{
            // A row that starts one past the open region's end extends it; any gap or overlap
            // closes the open region and starts a new one.
            if(homRegion.getToVal() + 1 == actualHomRegion.getFromVal()){
              homRegion.setToVal(actualHomRegion.getToVal());
            }
            else{
              addToList(homRegionList, homRegion);
              homRegion = actualHomRegion;
            }
        }
      }
    }
    return homRegionList;
  }


  /**
   * Reads up to the next Score line and sets the hit's checked flag and identity percentage from
   * it and from the identities line after it; sequenceCount tells whether this is the first hit
   * scored.
   */
  private void readSequenceScore(CHomologySeq seq) throws java.io.IOException
  {
    sequenceCount++;
    String line = "";
    while((checkCancelled()==false) && (line = reader.readLine()) != null)
      {
        line = GeneralUtility.replaceAllOccurrences(line, "<a name = ", "<a name=");
        htmlBuffer.appendFiltered(line + System.getProperty("line.separator"));
        if (line.indexOf("Score") == -1 )
        {
          continue;
        }
        String firstLine = line;
        String secondLine = reader.readLine();
        secondLine = GeneralUtility.replaceAllOccurrences(secondLine, "<a name = ", "<a name=");
        htmlBuffer.appendFiltered( secondLine + System.getProperty("line.separator"));
        boolean notFullIdentity = isNotFullIdentity(secondLine);
        float identities = parseIdentities(secondLine);
        String eValString = parseExpect(firstLine);
        if (eValString.indexOf("e") == 0)
          {
            StringBuffer strBfr = new StringBuffer("1");
            strBfr.append(eValString);
            eValString = strBfr.toString();
          }
        Double dEVal = Double.valueOf(eValString);
        // For the first hit only, when the e-value threshold is 0.0 and the format type is not 4,
        // an e-value text of "0.0" also clears the flag.
        if (options.getThrshldEVal() == 0.0 && options.getFormatType() != 4 && sequenceCount == 1 &&
            notFullIdentity)
          notFullIdentity = !eValString.equals("0.0");
        seq.setChecked(notFullIdentity);
        seq.setIdentities(identities);
        break;
      }   //   while
  }
  /**
   * On "Identities = 50/50 (100%)" the delimiters give the tokens "Identities", "50", "50" and
   * "100". The second token is the identity count, read with the default-locale NumberFormat, and
   * the fourth is the percentage; with a query length of 50 this returns false.
   */
  private boolean isNotFullIdentity(String s)
  {
    int identities;
    float score;
    try
      {
        StringTokenizer tok = new StringTokenizer(s, " =/(%)");
        String  token = tok.nextToken();
        token = tok.nextToken();
        NumberFormat numFormat = NumberFormat.getNumberInstance();
        identities =  numFormat.parse(token).intValue();
        token = tok.nextToken();
        token = tok.nextToken();
        score  = Float.parseFloat(token);
        // Returns false only for a hit covering the full query length at 100% identity. Any
        // parse failure counts as not full identity.
        if ((options.getQueryLength() == identities) && (score  == 100))
          {
            return false;
          }
      }
    catch(Exception e)
      {
        e.printStackTrace();
        return true;
      }
    return true;
  }

  /**
   * Returns the token after "Expect", so "Score = 95.1 bits (235), Expect = 2e-19" gives "2e-19".
   * When "Expect" is absent, substring throws and the result is "".
   */
  private String parseExpect(String line){
    String result = "";
    try{
      String tmp = line.substring(line.indexOf("Expect"),line.length());
      StringTokenizer tok =new StringTokenizer(tmp," =");
      tok.nextToken();
      result = tok.nextToken();
      return result;
    }
    catch(Exception e){
      return result;
    }
  }

  /**
   * Splitting "Identities = 50/50 (100%)" on '(', '%' and ')' leaves "100" as the second token,
   * giving 100. Any failure returns 0.
   */
  private float parseIdentities(String line){
    float result = 0;
    try{
        StringTokenizer tok = new StringTokenizer(line,"(%)");
        tok.nextToken();
        String token = tok.nextToken();
        result = Float.parseFloat(token);
        return result;
    }
    catch(Exception e){
      e.printStackTrace();
      return result;
    }
  }



  /**
   * On "Query: 1 ACGTACGT 60" the first token contains "Query", so the next one, "1", is the
   * start. The following token, "ACGTACGT", does not, so the last token on the line, "60", becomes
   * the end and the loop stops.
   */
  private HomologyRegion parseRegion(String line){
    StringTokenizer tor = new StringTokenizer(line);
    int startRg   = -1,
        endRg     = -1;
    String tmp    = "";
      while (tor.hasMoreTokens()){
        tmp = tor.nextToken();
        if ((tmp.indexOf("Query")==-1) && (tmp.indexOf("Query:")==-1)){
          tmp = "";
          while(tor.hasMoreTokens()){
            tmp = tor.nextToken();
          }
          endRg = Integer.parseInt(tmp);break;
        }
        else{
          tmp = tor.nextToken();
          startRg=Integer.parseInt(tmp);
        }
      }
    return new HomologyRegion(startRg,endRg);
  }


  /**
   *Returns the program type of the Blast execution from which the results originate
   */
  public int getSavedProgramType() {
    return savedProgramType;
  }

  private boolean addToList(List list, Object elem){
    boolean result = true;
    list.add(elem);
    return result;
  }
  /**
   * Thread.isInterrupted reads the flag without clearing it, so once a thread is interrupted every
   * later check in this class reports cancelled.
   */
  private boolean checkCancelled(){
    cancelled= Thread.currentThread().isInterrupted();
    return cancelled;
  }
}
