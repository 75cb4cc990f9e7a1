/*
 * Extracts one variant from a refSNP cluster report page: the organism and variation-table values,
 * the FASTA sequence with the variant's position, and a contig label. Either construct it with a
 * URL, which opens the connection and sets the public reader, then pass that reader to parse, or
 * use the empty constructor with any reader. parse fills the shared fields, after which
 * addSnpEntry builds a single SnpRange and applyEdits writes its key allele into sequence. Results
 * come back through the getters, and status is set to STATE_FAILED when essential parts are
 * missing.
 */
package com.braderen.common.snp.report;

import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.snp.data.SnpRange;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <p>Title: SnpReportParser</p>
 *
 */
public class SnpReportParser {

  String organism;
  String variationClass;
  String refAlleles;  
  String strain;
  String ancestralAllele;
  String clinicalAssociation;
  
  String contig;
  String sequence = "";
  /**
   * 1-based position of the variant in sequence, -1 until parseSequenceLine finds it.
   */
  int position= -1;
  int entryCount = 0;
  /**
   * Holds the single range built by addSnpEntry, numbered through entryCount.
   */
  List entries = new ArrayList();
  public BufferedReader reader;
  String url;
   
  public final int STATE_OK = 1;
  public final int STATE_FAILED = 2;
  /**
   * Set to STATE_FAILED on missing data or early end of input; caught exceptions are only printed
   * and leave it unchanged.
   */
  public int status = STATE_OK;
  /**
   * Both flags carry over between parseSequenceLine calls, because the sequence spans many lines.
   */
  boolean positionFound = false;
  boolean inColorTag = false;
  /**
   * 
   * SnpReportParser Contructor
   * 
   * @param url String
   * 
   */
  public SnpReportParser(String url) {
    // Any failure while opening the connection is printed and leaves reader null.
    try {
      this.url = url;
      URL srcUrl = new URL(url);
      URLConnection con = srcUrl.openConnection();
      InputStream is = con.getInputStream();
      reader = new BufferedReader(new InputStreamReader(is));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  public SnpReportParser() { }
  
  public void parse(BufferedReader reader) {
    this.reader = reader;
    
    String ln="";
    try {
      while ((ln = this.reader.readLine()) != null   ) {
        // Either spelling of the heading starts the header scan; the text from two characters
        // after the colon up to the next tag is the refSNP number.
        if (ln.indexOf("Reference SNP(refSNP) Cluster Report:") > -1 || ln.indexOf("Reference SNP (refSNP) Cluster Report:") > -1) {
          int startRssNo = ln.indexOf(":");
          String refSnpNo = ln.substring(startRssNo + 2, ln.indexOf("<", startRssNo + 3));
          boolean orgLines = false;
          do {
            ln = this.reader.readLine();            
            int orgStrIndex = ln.indexOf("Organism:");
            if (orgStrIndex > -1) {
              int endTrIndex = ln.toLowerCase().indexOf("</tr>");
              // Takes the text between "Organism:" (9 characters) and the row end, turns tags into
              // '#', then removes the '#' and turns &nbsp; into spaces.
              if (orgStrIndex + 9 < endTrIndex) {
                organism = ln.substring(orgStrIndex + 9, endTrIndex);
                organism = stripTags(organism);
                organism = GeneralUtility.replaceAllOccurrences(organism, "#", "");
                organism = GeneralUtility.replaceAllOccurrences(organism, "&nbsp;", " ");
                organism = GeneralUtility.replaceAllOccurrences(organism, "#", "");
                organism = organism.trim();
              }
            }
            if (ln == null) {
              status = STATE_FAILED;
              return;
            }
            if (ln.indexOf("Map to Genome Build:") > -1) {
              orgLines = true;
              break;
            }
          }
          while (!orgLines);
         
          int mapGenIndex = ln.indexOf("Map to Genome Build:");   
          // The rest of the map line, from its closing header tag, seeds the variation table only
          // when that line already holds the Variation Class row.
          String variationTable = ln.substring(ln.indexOf("</TH>", mapGenIndex));
          if (ln.indexOf("Variation Class:") > -1 )
            parseVariationTable(this.reader, variationTable);
          else parseVariationTable(this.reader, "");
        }
        if (ln.indexOf("Fasta sequence") > -1) {
          parseFasta(this.reader);
        }
      }
      // Fails when the variation class, sequence or contig is null, or when all three are shorter
      // than 2, 3 and 5 characters respectively.
      if (variationClass == null || sequence == null || contig == null ||
          (variationClass.length() < 2 && sequence.length() < 3 && contig.length() < 5)) {
            status = STATE_FAILED;
            return;
      }
      addSnpEntry();
      applyEdits();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    
  }

  private void parseVariationTable(BufferedReader reader, String variationTable) {

  try {
    String ln= "";
    StringBuffer sb = new StringBuffer(variationTable);
    // Joins the following lines, each trimmed, into one string up to the sentence that ends the
    // table, then walks each TR row after the first TH end tag.
    do {
      ln = reader.readLine();
      sb.append(ln.trim() + " ");
    }
    while (ln.toLowerCase().indexOf("are organized in the following sections") == -1);
    
    variationTable = sb.toString();
    int trStartIndex = variationTable.indexOf("<TR", variationTable.indexOf("</TH")+1);
    int trEndIndex = variationTable.indexOf("</TR", trStartIndex + 1);
    while (trStartIndex != -1 && trEndIndex != -1) {
      // Drops "<TR" and the next character, then turns tags into '#', so the cells become
      // '#'-separated tokens.
      ln = variationTable.substring(trStartIndex + 4, trEndIndex);
      ln = stripTags(ln);
      StringTokenizer strTokn = new StringTokenizer(ln, "#", false);
      while (strTokn.hasMoreTokens()) {
        // For a known label, two tokens are skipped and the third is the value: "SNV: single
        // nucleotide variation" gives SNV, renamed SNP, just as DIV and MNV become DIP and MNP.
        if (ln.indexOf("Variation Class:") > -1) {
          strTokn.nextToken(); strTokn.nextToken();
          String strTmp = strTokn.nextToken();
          variationClass = strTmp.substring(0, strTmp.indexOf(":"));
          if (variationClass.equalsIgnoreCase("SNV")) variationClass = "SNP";
          else if (variationClass.equalsIgnoreCase("DIV")) variationClass = "DIP";
          else if (variationClass.equalsIgnoreCase("MNV")) variationClass = "MNP";
          break;
        }
        else if (ln.indexOf("RefSNP Alleles:") > -1) {
          strTokn.nextToken(); strTokn.nextToken();
          refAlleles = strTokn.nextToken();
          // Cuts the alleles at the first '(' and trims, leaving for example A/G.
          if (refAlleles.indexOf((char)40) != -1)
            refAlleles = refAlleles.substring(0, refAlleles.indexOf((char)40)).trim();
          break;
        }
        else if (ln.indexOf("Strain:") > -1) {
          strTokn.nextToken(); strTokn.nextToken();
          strain = strTokn.nextToken();
          break;
        }
        else if (ln.indexOf("Ancestral Allele:") > -1) {
          strTokn.nextToken(); strTokn.nextToken();
          ancestralAllele = strTokn.nextToken();
          break;
        }
        else if (ln.indexOf("Clinical Association:") > -1) {
          strTokn.nextToken(); strTokn.nextToken();
          clinicalAssociation = strTokn.nextToken();
          break;
        }
        else strTokn.nextToken();
      }
      trStartIndex = variationTable.indexOf("<TR", trEndIndex + 1);
      trEndIndex = variationTable.indexOf("</TR", trStartIndex + 1);
    }
  }
  catch (Exception ex) {
    ex.printStackTrace();
  }
}
  /**
   * Replaces each complete <...> tag, and every identical copy of it, with '#', so "<b>A</b>"
   * becomes "#A#"; an unclosed '<' ends the loop.
   */
  private String stripTags(String str) {
    int startIndex = str.indexOf("<");
    int endIndex = str.indexOf(">", startIndex);
    StringBuffer sb = new StringBuffer();
    
    while (startIndex != -1 && endIndex != -1) {
      String toBeRepl = str.substring(startIndex, endIndex + 1);
      str = GeneralUtility.replaceAllOccurrences(str, toBeRepl, "#");
      startIndex = str.indexOf("<");
      endIndex = str.indexOf(">", startIndex);
    }
    return str;
    
  }
  
   private void parseFasta(BufferedReader reader) {
    try {
      String ln = "";
      
      // Skips to the FASTA header line, which is recognised only when all ten markers are present.
      do {
        ln = reader.readLine();
      }
      while (ln.indexOf("gnl") <= -1 || ln.indexOf("dbSNP") <= -1 ||
        ln.indexOf("rs") <= -1 || ln.indexOf("allelePos") <= -1 ||
        ln.indexOf("totalLen") <= -1 || ln.indexOf("taxid") <= -1 ||
        ln.indexOf("snpclass") <= -1 || ln.indexOf("alleles") <= -1 ||
        ln.indexOf("mol") <= -1 || ln.indexOf("build") <= -1);
      
      // contig is the header text from "gnl" to the first tag after build=, and what follows on
      // that line is already sequence.
      int fastaHeaderEndIndex = ln.indexOf("<", ln.indexOf("build="));
      contig = ln.substring(ln.indexOf("gnl"), fastaHeaderEndIndex);
      String sequenceLine = ln.substring(fastaHeaderEndIndex);
      sequenceLine = sequenceLine.trim();
      parseSequenceLine(sequenceLine);
             
      // Sequence lines are parsed until one containing </pre>, which is parsed too; end of input
      // marks failure.
      do {
        ln = reader.readLine();
        if (ln == null) {
          status = STATE_FAILED ;
          break;
        }
        parseSequenceLine(ln);
      }
      while (ln.toLowerCase().indexOf("</pre>") == -1);
      
      // Then looks for the contig-annotation line and relabels contig with the organism and that
      // text; the loop stops there, at the integrated-maps line, or at end of input.
      do {
        ln = reader.readLine();
        if (ln == null) return;
        if (ln.toLowerCase().indexOf("geneview via analysis of contig annotation") > -1) {
          ln = ln.substring(ln.indexOf(":") + 1);
          ln = stripTags(ln);
          ln = GeneralUtility.replaceAllOccurrences(ln, "#", "");
          ln = GeneralUtility.replaceAllOccurrences(ln, "&nbsp;", " ");
          if (!ln.trim().equals("#  #"))
            contig = organism + " " + ln.trim();
          else contig = organism ;
          break;
        }

        if (ln.toLowerCase().indexOf("integrated maps") > -1 &&
          ln.toLowerCase().indexOf("no link established by analysis") > -1 &&
          ln.toLowerCase().indexOf("view variations for gene") > -1)
          break;
      }
      while (true);  

    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  private void parseSequenceLine(String ln) {
    // Splitting on '<', '>' and space separates tag words from sequence text.
    StringTokenizer strTokn = new StringTokenizer(ln, "<> ", false);
    String strTmp= "";
    while (strTokn.hasMoreTokens()) {
      String tokn = strTokn.nextToken();
      // Tag pieces are remembered in strTmp, so the next sequence token knows what preceded it.
      if (tokn.toLowerCase().indexOf("span") > -1 ||
          tokn.toLowerCase().indexOf("pre") > -1 ||
          tokn.toLowerCase().indexOf("font") > -1 ||
          tokn.toLowerCase().indexOf("face") > -1 ||
          tokn.toLowerCase().indexOf("courier") > -1 ||
          tokn.toLowerCase().indexOf("br") > - 1) {
        strTmp = tokn;
        if (inColorTag && tokn.toLowerCase().indexOf("/font") > -1) inColorTag = false;
      }
      else if (tokn.toLowerCase().indexOf("color") > -1) {
        inColorTag = true;
        tokn.substring(tokn.indexOf("=") + 1);
        strTmp = tokn;
      }
      else {
        // The first single-character token right after a color attribute is the variant: in
        // ACGT<font color=red>G</font>TT the tokens ACGT, font, color=red and G give position 5
        // and sequence ACGTGTT.
        if (tokn.length() == 1 && strTmp.indexOf("color") > -1 && positionFound == false) {
          position = sequence.length() + 1;
          positionFound = true;
          inColorTag = false;
        }
        sequence = sequence + tokn.toUpperCase();
        strTmp = tokn;
      }
    }
  }
  
  /**
   * Splits refAlleles on '/': the first allele is the key and the rest are alternates; a key
   * starting with '-' becomes '-'.
   */
  private void addSnpEntry() {
    // adding of the snp entry
    StringTokenizer strTkn = new StringTokenizer(refAlleles, "/", false);
    String key= "";
    List qualifers = new ArrayList(strTkn.countTokens() -1);
    key = strTkn.nextToken();
    if (key.startsWith("-")) key = "-";
    while (strTkn.hasMoreTokens()) {
      qualifers.add(strTkn.nextToken());
    }
    
    SnpRange range = new SnpRange();
    range.setStartPos(position);
    range.setComment("[" +refAlleles +"]");
    variationClass.equals("DIP");
    // Normalises the class names; only SNP ranges are flagged.
    if (variationClass.equals("MIXED"))
      variationClass = "Mixed";
    else if (variationClass.equals("SNP") || variationClass.equals("SNV")){
      variationClass = "Snp";
      range.setFlagged(true);
    } 
    else if (variationClass.equals("MNP") || variationClass.equals("MNV")){
      variationClass = "MNP";
    } 
    else if (variationClass.equals("DIP") || variationClass.equals("DIV")){
      variationClass = "DIP";
    }
     
    range.setFeatureType(variationClass);        
    String bases = "";

    // When the ancestral allele is among the alternates, it swaps places with the key: A/G with
    // ancestral G gives key G.
    int index = qualifers.indexOf(ancestralAllele);
    if (index != -1) {
      qualifers.set(index, key);
      key = ancestralAllele;
    }
    for (int k=0; k < qualifers.size(); k++) {
      bases += qualifers.get(k).toString();
      if (k != qualifers.size() -1) bases += "/";
    }
    
    entryCount ++;
    range.setFeatureNo(entryCount);
    range.setBaseSequence(refAlleles);
    range.setFeatureKey(key);
    range.setChecked(true);
    entries.add(range);
    
  }
  
  /**
   * Writes each range's key into sequence at its 1-based start, or deletes that base when the key
   * is '-': ACGTGTT with key A at 5 gives ACGTATT.
   */
  private void applyEdits() {
    StringBuffer sbTmp = new StringBuffer(sequence);
    int counter = -1;
    for (int k=0; k < entries.size(); k++) {
      SnpRange r = (SnpRange)entries.get(k);
      int pos = r.getStartPos();
      String edit = r.getFeatureKey().trim();
      if (edit.length() > 0) {
        if (edit.equals("-"))
          sbTmp.deleteCharAt(pos - 1);
        else sbTmp.replace(pos - 1, pos, edit);
      }
    }
    sequence = sbTmp.toString();
  }
  
  /**
   * Fetches the reports for three fixed refSNP ids and parses each one with a new parser, printing
   * no results.
   */
  public static void main(String[] args) {
    java.util.List rng = new ArrayList();
    rng.add("rs55687415");
    rng.add("rs56355127");
    rng.add("rs123");
    for (int n=0; n < rng.size(); n++) {  
    SnpReportParser parser = new SnpReportParser("https://www.ncbi.nlm.nih.gov/SNP/snp_ref.cgi?rs="  +
        rng.get(n));
    parser.parse(parser.reader);
    }
  }

  public String getSequence() { return sequence; }
 
  public List getEntries() { return entries; }
  
  public String getContig() { return contig; }
  
}
