/*
 * Gathers static helpers shared across modules: DNA sequence transforms, locale-dependent number
 * formatting and lenient parsing, Swing helpers for mnemonics, HTML table labels and table-row
 * checks, and a small key=value settings store backed by a file under the working directory's data
 * folder. The settings map is static and shared. loadConfig fills it from the file, getConfigValue
 * reads from it, and saveConfigEntry adds one entry and rewrites the whole file from the map.
 * Calling saveConfigEntry before loadConfig therefore writes a file holding only the entries
 * already in memory. osVersionLimit is read once during class initialisation, and
 * isOsVersionSupported compares the running OS version against it.
 */
package com.braderen.common.general.utility;

import com.braderen.common.blast.data.CHomologySeq;
import com.braderen.common.general.GeneralBundle;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceConstants;
import com.braderen.common.oligo.data.RepeatRegion;
import com.braderen.common.primer.data.PrimerParameters;
import com.braderen.oligoproject.FileBundle;
import com.braderen.oligoproject.QueryBundle;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Class contains general utility functions for different modules.
 * 
 */
public class GeneralUtility {
  
	public static String fontFamily = "Courier New";
	/**
	 * Written only by extractCommonItems and holds the comma-separated names removed by its latest
	 * call, so every call overwrites the previous result.
	 */
	public static String removedNames = "";
	/**
	 * Prints at least one and at most five fraction digits, so 3 becomes "3.0" and 1.234567
	 * becomes "1.23457", using the default locale's symbols at class initialisation.
	 */
	public static DecimalFormat decimalFormat = new DecimalFormat("#0.0####");
	/**
	 * The locale is captured when the class initialises, so a later Locale.setDefault, as in
	 * setUsDefaultLocale, does not change how this instance formats or parses.
	 */
	public static NumberFormat numberFormat = NumberFormat.getInstance();
	/**
	 * Insertion order is kept, so saveConfigEntry writes keys in the order they were first loaded
	 * or added.
	 */
	private static Map settings = new LinkedHashMap();
	
  private static String defaultOsVersion ="6.1"; 
  public static String blastQueryAddress = QueryBundle.getValue("BLAST_QUERY_ADDRESS");

	public static final String[] STRAND_LABELS = {"Sense", "Anti-sense", "Wild", "Mutant"};
  public static final String COLOR_BLUE = "#0000ff"; //blue
  public static final String COLOR_MAROON = "#960033"; //Maroon
  public static final String COLOR_WHITE = "#FFFFFF"; //White
  public static final String COLOR_NAVY = "#0A246A"; //Navy
  public static final String osVersion = System.getProperty("os.version");

  /**
   * Static fields initialise in textual order, so defaultOsVersion is already set when
   * readOsVersionFromFile runs here.
   */
  public final static String osVersionLimit = readOsVersionFromFile(); //Type Double
    
    
  /**
   * Extracts the common genes from two
   * list objects. Removes the common
   * values from listChilds
   * @param listParents List
   * @param listChilds List
   * @return List
   */
  public static List extractCommonItems(List listParents,
      List listChilds) {
    // Reset first so the field reflects only this call, even when nothing is removed.
    removedNames = "";
    for (Iterator itr = listChilds.iterator();
         itr.hasNext(); ) {
      Object obj = itr.next();
      if (listParents.contains(obj)) {
        removedNames += (String) obj + ", ";
        // Removing through the iterator changes listChilds in place, and the same list object is
        // returned; the cast above requires each common element to be a String.
        itr.remove();
      }
    }
    // Drops the trailing separator, so "a, b, " becomes "a, b"; an empty result stays "".
    if (removedNames.lastIndexOf(",") != -1) {
      removedNames = removedNames.substring(0,
          removedNames.lastIndexOf(","));
    }
    return listChilds;
  }


  /**
   * normalizeSequence
   *
   * @param strSeq String
   * @return String
   */
  public static String normalizeSequence(String strSeq) {
    // Length never changes: each character outside uppercase ACTGN, lowercase letters included,
    // becomes N, so "ACxg" becomes "ACNN".
    StringBuffer seq = new StringBuffer(strSeq);

    int iSeqLen = seq.length();
    String sChars = new String("ACTGN");
    for (int i = 0; i < iSeqLen; i++) {
      if (sChars.indexOf(seq.charAt(i)) < 0) {
        seq.replace(i, i + 1, "N");
      }
    }
    return seq.toString();
  }

  /**
   * collectHomologyRegions
   *
   * @param inputRegions List
   * @return Set
   */
  public static Set collectHomologyRegions(List inputRegions) {
    int iSize = inputRegions.size();
    // The TreeSet sorts the regions and merges duplicates across all hits, so elements must be
    // mutually comparable.
    TreeSet hitRegions = new TreeSet();
    for (int i = 0; i < iSize; i++) {
      hitRegions.addAll(( (CHomologySeq) inputRegions.get(i)).getRegionsSet());
    }
    return hitRegions;
  }

  /**
   * collectRepeatRegions
   *
   * @param inputRegions List
   * @return Set
   */
  public static Set collectRepeatRegions(List inputRegions) {
    int iSize = inputRegions.size();
    TreeSet hitRegions = new TreeSet();
    for (int i = 0; i < iSize; i++) {
      hitRegions.addAll( ( (RepeatRegion) inputRegions.get(i)).getRegionSet());
    }
    return hitRegions;
  }
  public static String formatFloat(float value){
    return decimalFormat.format(value);
  }
  public static String formatDouble(double value){
    return decimalFormat.format(value);
  }
  public static String formatValue(Object value){
    String strValue = "";
    // Numbers get locale grouping, so 1234567 becomes "1,234,567" under a US locale; any other
    // object uses toString, and null throws NullPointerException.
    if(value instanceof Number){
      strValue = numberFormat.format(value);
    }else{
      strValue = value.toString();
    }
    return strValue;
  }

  public static void writeTextFile(String data, String fileName) throws IOException{

    File file = new File(fileName);
    // fileName must include a directory part, because getParentFile returns null for a bare name.
    if(!file.getParentFile().exists()){
      // If parent dir doesn't exists, then create it.
      file.getParentFile().mkdirs();
    }
    // FileWriter replaces any existing content and uses the platform default charset.
    BufferedWriter output = new BufferedWriter(new FileWriter(file));
    output.write(data);
    output.close();
  }

  public static void copyToClipboard(String str) {
    if (str != null) {
      StringSelection contents = new StringSelection(str);
      Clipboard clp = Toolkit.getDefaultToolkit().getSystemClipboard();
      // The selection also acts as its own clipboard owner.
      clp.setContents(contents, contents);
    }
  }

  public static String formatInt(int value){
    return numberFormat.format(value);
  }
  /**
   * NumberFormat.parse reads the longest leading number in the instance's locale, so "12abc" gives
   * 12; null or a string with no leading number throws, and 0 is returned after printing the
   * trace.
   */
  public static double parseDoubleOrZero(String strDouble){
    double value = 0D;
    try{
      value = numberFormat.parse(strDouble).doubleValue();
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return value;
  }
  public static float parseFloatOrZero(String strFloat){
    float value = 0f;
    try{
      value = numberFormat.parse(strFloat).floatValue();
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return value;
  }
  /**
   * intValue truncates, so "3.9" gives 3, and "1,234" gives 1234 under a US locale.
   */
  public static int parseIntOrZero(String strInt){
    int value = 0;
    try{
      value = numberFormat.parse(strInt).intValue();
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return value;
  }

  /**
   * Only uppercase bases are mapped; lowercase letters and every other character give N.
   */
  public static char complementBase(char base) {
    if (base == 'A') {
      return 'T';
    }
    else if (base == 'T') {
      return 'A';
    }
    else if (base == 'C') {
      return 'G';
    }
    else if (base == 'G') {
      return 'C';
    }
    else if (base == 'N') {
      return 'N';
    }
    return 'N';
  }


  /**
   *
   * @param seq String
   * @return String
   */
  public static String reverseComplement(String seq) {
    // Unlike complementBase, characters other than uppercase ACGT are kept after reversing, so
    // "AcGN" reverses to "NGcA" and becomes "NCcT".
    StringBuffer RevComSeq = new StringBuffer(seq);
    char ch;

    RevComSeq.reverse();
    for (int i = 0; i < RevComSeq.length(); i++) {
      ch = RevComSeq.charAt(i);
      switch (ch) {
        case 'A':
          RevComSeq.setCharAt(i, 'T');
          break;
        case 'T':
          RevComSeq.setCharAt(i, 'A');
          break;
        case 'C':
          RevComSeq.setCharAt(i, 'G');
          break;
        case 'G':
          RevComSeq.setCharAt(i, 'C');
          break;
        default:

        // Do Nothing
      }
    }
    return RevComSeq.toString();
  }

  public static String reverseString(String str) {
    StringBuffer reverseSeq = new StringBuffer(str);
    reverseSeq.reverse();
    return reverseSeq.toString();
  }

  public static String complementString(String str) {
    // Applies the same per-character mapping as reverseComplement but keeps the original order.
    StringBuffer reverseSeq = new StringBuffer(str);
    char ch;
    for (int i = 0; i < reverseSeq.length(); i++) {
      ch = reverseSeq.charAt(i);
      switch (ch) {
        case 'A':
          reverseSeq.setCharAt(i, 'T');
          break;
        case 'T':
          reverseSeq.setCharAt(i, 'A');
          break;
        case 'C':
          reverseSeq.setCharAt(i, 'G');
          break;
        case 'G':
          reverseSeq.setCharAt(i, 'C');
          break;
        default:

        // Do Nothing
      }
    }
    return reverseSeq.toString();
  }


  /**
   *
   * @param list List
   * @return int
   */
  public static int selectionState(List list) {
    // Only an exact, case-sensitive "Selected" counts; an empty list matches the first test and
    // returns 0.
    int selectedCnt = 0;
    int deselectedCnt = 0;
    for (int i = 0; i < list.size(); i++) {
      if ( ( (SearchOptions) list.get(i)).getSnpMode().equals("Selected")) {
        selectedCnt++;
      }
      else {
        deselectedCnt++;
      }
    }
    if (deselectedCnt == list.size()) {
      return 0; // All are unselected.
    }
    if (selectedCnt == list.size()) {
      return 1; // All are selected.
    }
    return 2; // Some are selected.
  }
  
  /**
   * listLongRangeItems
   * method gets the genes those are
   * violating the maximum length range
   * @param list List
   * @return String
   */
  public String listLongRangeItems(List list) {
    // Reads the limit from the bundle on every call, and a non-integer value throws
    // NumberFormatException; a length equal to the limit is allowed, and the result looks like
    // "[nameA, nameB]".
    int maxBp = Integer.parseInt(GeneralBundle.defaultBundle().getString(
        "MAX_LENGTH_RANGE"));
    List rangeList = new ArrayList();
    for (Iterator itr = list.iterator();
         itr.hasNext(); ) {
      SearchOptions so = (SearchOptions) itr.next();
      if (so.getRangeLength() > maxBp) {
        rangeList.add(so.getName());
      }
    }
    if (!rangeList.isEmpty()) {
      return rangeList.toString();
    }
    return "";
  }
  
  public static String identityLabel(float identity){
  	// Bands: exactly 0 gives label 5; below 50, negatives included, gives label 4; 50 up to below
  	// 75 gives label 2; 75 and above, or NaN (every comparison false), keeps label 1. For example,
  	// 60 gives label 2.
  	String statusLbl = SequenceConstants.STATUS_LABELS[1];
    if(identity < 50) {
    	if(identity == 0) {
    		statusLbl = SequenceConstants.STATUS_LABELS[5];
    	}else {
    		statusLbl = SequenceConstants.STATUS_LABELS[4];
    	}
    }else if(identity < 75)
    	statusLbl = SequenceConstants.STATUS_LABELS[2];
    return statusLbl;
  } 
	/**
	 * isSelectedItem
	 *
	 * @param so SearchOptions
	 * @return boolean
	 */
	public static boolean isSelectedItem(SearchOptions so) {
		// Exact, case-sensitive comparison; a null mode throws NullPointerException.
		if (so.getSnpMode().equals("Selected")){
			return true;
		}
		return false;
	}

	public static void main(String[] args) {
	}

  public static int getScreenSizeFraction(double portion, boolean getHeight){
    // Get the size of the screen
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    if(getHeight){
      // The cast truncates, so a 1080-pixel height with portion 0.33 gives 356.
      return (int)((double)dim.height  * portion);
    }
    return (int)((double)dim.width  * portion);
  }
	public static String strandLabel(int strand) {
    String strLabel = "";
    // 0 gives Sense, 1 Anti-sense, 2 or 4 Wild, 3 or 5 Mutant; any other value gives an empty
    // string.
    switch (strand) {
      case 0:
        strLabel = GeneralUtility.STRAND_LABELS[0];
        break;
      case 1:
        strLabel = GeneralUtility.STRAND_LABELS[1];
        break;
      case 2:
      case 4:
        strLabel = GeneralUtility.STRAND_LABELS[2];
        break;
      case 3:
      case 5:
        strLabel = GeneralUtility.STRAND_LABELS[3];
        break;
    }
    return strLabel;
  }
  
  public static void setMnemonicsForDialog(JDialog dialog){
    int len = dialog.getContentPane().getComponentCount();
    for(int i = 0; i < len; i++){
      // Each direct child of the content pane must be a JComponent, or the cast throws
      // ClassCastException.
      setMnemonicsRecursive( (JComponent) dialog.getContentPane().getComponent(i));
    }
  }

  /**
   * Walks every nested container depth-first and gives each label and button the same character
   * literal as its mnemonic.
   */
  public static void setMnemonicsRecursive(JComponent pane) {
    for (Component c : pane.getComponents()) {
      if (c instanceof JLabel) {
        ((JLabel) c).setDisplayedMnemonic('\226');
      } else if (c instanceof AbstractButton) {
        ((AbstractButton) c).setMnemonic('\226');
      }

      if (c instanceof JComponent) {
        setMnemonicsRecursive((JComponent) c);
      }
    }
  }
  
  public static String replaceAllOccurrences(String str,
      String searchStr, String replaceWith) {
    // Convert String to StringBuffer
    int searchLen = searchStr.length();
    StringBuffer sb = new StringBuffer(str);
    int index = -1;
    // Search and Replace 'searchStr' with 'replaceWith'
    do {
      // The search resumes just past the inserted text, so adjacent matches are all replaced.
      // An empty searchStr never advances past the end.
      index = sb.toString().indexOf(searchStr, index + 1);
      if (index == -1) {  // Break loop, Search sequence not found from StringBuffer
        break;
      }
      sb.replace(index, index + searchLen, replaceWith);
      // Leaves index on the last inserted character, so the next search starts right after it:
      // replacing "a" with "bb" in "aa" matches at 0, gives "bba" with index 1, then matches at 2
      // and gives "bbbb".
      index += replaceWith.length() - 1;
    } while (true);

    return sb.toString();
  }
  public static String formatIdList(List list){
    // An empty list gets -1 added, which changes the caller's list and yields "(-1)" instead of
    // "()"; [3, 7] gives "(3, 7)".
    if(list.isEmpty()) list .add(new Integer(-1));
    return list.toString().replace('[', '(').replace(']', ')');

  }
  public static boolean allRowsValid(JTable table, int status_column){
    // With no selected rows the loop does not run and the result is true.
    int[] selectedRows = table.getSelectedRows();
    for(int rowCnt = 0; rowCnt < selectedRows.length; rowCnt++) {
      String valString = (String) table.getModel().getValueAt(selectedRows[rowCnt], status_column);
      // Stops at the first selected row whose status cell is blank or equals label 0 or 3; the
      // cell must hold a String.
      if(valString.trim().length() <= 0 || valString.equals(SequenceConstants.STATUS_LABELS[0]) ||
          valString.equals(SequenceConstants.STATUS_LABELS[3]) ){
        return false;
      }
    }
    return true;
  }

  /**
   * Codes: A=1, C=2, G=3, T=4 in either case, and anything else is 5; codeToBase maps 1 to 4 back
   * and everything else to N, so a round trip turns 'a' into 'A' and 'x' into 'N'.
   */
  public static int baseToCode(char base){
    switch(base){
      case 'a':                                           
      case 'A': return 1;
      case 'c':
      case 'C': return 2;
      case 'g':
      case 'G': return 3;
      case 't':
      case 'T': return 4;
    }
    return 5;
  }
  
  public static char codeToBase( int code){
    switch(code){
      case 1: return 'A';
      case 2: return 'C';
      case 3: return 'G';
      case 4: return 'T';
    }
    return 'N';
  }
  
  public static String codesToSequence(int[] codes){
    StringBuffer sb = new StringBuffer("");
    for(int i = 0; i < codes.length; i++){
      // Any code outside 1 to 4, including 0 and 5, is appended as N.
      switch(codes[i]){
        case 1: sb.append('A'); break;
        case 2: sb.append('C'); break;
        case 3: sb.append('G'); break;
        case 4: sb.append('T'); break;
        default : 
          sb.append('N'); 
          break;
      }
    }
    return sb.toString().trim();
  }
  
  public static int countSelected(List list) {
    int selectedCnt = 0;
    for (int i = 0; i < list.size(); i++) {
      if (((SearchOptions) list.get(i)).getSnpMode().equals("Selected")) {
        selectedCnt++;
      }
    }
    return selectedCnt;
  }

  public static String buildColoredHtml(String backColorStr, int highLightLen,String color){
    // The last highLightLen characters go into the second cell and the rest into the underlined,
    // italic first cell: "ACGTAC" with 2 gives "ACGT" and "AC". A length at or above the string
    // length puts everything in the second cell.
    int backColorStart = backColorStr.length() - highLightLen;
    if(backColorStart <= 0) backColorStart = 0;
       String redString = backColorStr;
       String fontName = new StringBuilder("<FONT face = \"").append(fontFamily).append("\" SIZE=3>").toString();
       String titleColor =new String(COLOR_WHITE);
       if(color.equals(COLOR_WHITE))  titleColor = COLOR_NAVY;
       backColorStr = new StringBuilder("<html><table border=0 cellspacing=0 cellpadding=0 ><tr><td color= ").
       append(color).append(" valign=TOP><U><I>").append(fontName).
       append(backColorStr.substring(0,backColorStart)).append("</FONT></U></I></td><td color= ").
       append(color).append(">").append(fontName).
       append(redString.substring(backColorStart)).append("</FONT></TD></TR></table></html>").toString();

    return backColorStr;
  }

  public static String stripHtmlValue(String htmlValue){
    String MARK_HTML = "HTML";
    String MARK_SIZE = "SIZE=3>";
    String DELIMITER = "<";
    // Uppercases everything, so lowercase values come back uppercase, and text without "HTML" is
    // returned as it is otherwise.
    htmlValue = htmlValue.toUpperCase(Locale.ENGLISH);
    String onlyValue = htmlValue;
    if(htmlValue.indexOf(MARK_HTML) == -1){
      return onlyValue;
    }else{
      onlyValue = "";
      // Undoes buildColoredHtml: it takes the text after each of the two "SIZE=3>" markers up to
      // the next "<" and joins them, so both cells of "ACGTAC" split at 4 give back "ACGTAC".
      htmlValue = htmlValue.substring(htmlValue.indexOf(MARK_SIZE) + MARK_SIZE.length());
      onlyValue += htmlValue.substring(0, htmlValue.indexOf(DELIMITER));
      htmlValue = htmlValue.substring(htmlValue.indexOf(DELIMITER));
      htmlValue = htmlValue.substring(htmlValue.indexOf(MARK_SIZE) + MARK_SIZE.length());
      onlyValue += htmlValue.substring(0, htmlValue.indexOf(DELIMITER));
      return onlyValue;
    }
    
  }
  public static void loadConfig(){
    // Reads from user.dir, then the data folder, then the config file name from FileBundle; a
    // missing file leaves the settings map as it was.
    File fsetFile = new File( System.getProperty("user.dir") + System.getProperty("file.separator") + FileBundle.getValue("DATA_FILES_FOLDER") +
        System.getProperty("file.separator") + FileBundle.getValue("CNF_FILES_PATH") );
  
    if( !( fsetFile.exists() ) ) {
      return;
    }

    try{
      BufferedReader bufrd2 = new BufferedReader(new FileReader(fsetFile));
      
      String readStr = "";

      while((readStr = bufrd2.readLine()) != null) {

        // Tokens are taken in key/value pairs, so "a=b=c=d" stores a and c; a blank line yields no
        // tokens. An odd token count makes nextToken throw, and the outer catch then stops reading
        // the remaining lines.
        StringTokenizer st  = new StringTokenizer(readStr, "=");

        while(st.hasMoreTokens()){
          String key = st.nextToken();
          String val = st.nextToken();
          if(key != null && val != null){
            // A search effort above the default or below 20 is replaced by the default; a
            // non-integer value throws and ends the load in the catch.
            if(key.equals("JUNCTION_PRIMER_SEARCH_EFFORT") && 
                (Integer.parseInt(val) > PrimerParameters.JUNCTION_PRIMER_SEARCH_EFFORT_DEFAULT || 
                    Integer.parseInt(val) < 20)){
              val = new StringBuilder().append(PrimerParameters.JUNCTION_PRIMER_SEARCH_EFFORT_DEFAULT).toString();
            }
            // Keys and values are trimmed before storing, so "KEY = 5" is stored as KEY and 5.
            settings.put(key.trim(), val.trim());
          }
        }
	    }
	  }catch(Exception ex){
	    ex.printStackTrace();
	  }
	}
  
  public static void saveConfigEntry(String key , String val){
    File fsetFile = new File( System.getProperty("user.dir") + System.getProperty("file.separator") + FileBundle.getValue("DATA_FILES_FOLDER") +
        System.getProperty("file.separator") + FileBundle.getValue("CNF_FILES_PATH") );
    
    if( fsetFile.exists() ) {
      // The old file is removed before the map is written out, so the file afterwards holds
      // exactly the map's entries.
      fsetFile.delete();
    }
 
    try{
      // Re-putting an existing key replaces its value but keeps its original position in the
      // LinkedHashMap.
      settings.put(key, val);
      FileWriter fw = new FileWriter(new File(fsetFile.getPath()));
      BufferedWriter bufw = new BufferedWriter(fw);
    
      Iterator itr = settings.keySet().iterator();
      while( itr.hasNext() ) {
        String cKey = (String) itr.next();
        bufw.write( new StringBuilder().append(cKey).append("=").append((String )settings.get(cKey)).append("\n").toString() );
      }
    
      bufw.flush();
      bufw.close();
    
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  public static String getConfigValue(String key){
    
    // Returns null for an absent key, and for every key until loadConfig or saveConfigEntry has
    // added entries.
    return (String) settings.get(key);
  }
  
  public static void logOsInfo(){
    try{
      System.out.println(new StringBuilder().append("Regional Settings <><><> Default Locale of USER System : ").append(Locale.getDefault().getDisplayName()).toString());
      if(is64BitOs()){
        System.out.println(new StringBuilder().append("Operating System is - ").append(System.getProperty("os.name")).append("(").append(System.getProperty("os.version")).append(") ").append(" and Operating System Architecture is 64 bit").toString());
      }else{
        System.out.println(new StringBuilder().append("Operating System is - ").append(System.getProperty("os.name")).append("(").append(System.getProperty("os.version")).append(") ").append(" and Operating System Architecture is 32 bit").toString());
      }
    }catch(Exception ex){
      System.out.println("Exception occurs during fetching OS Architecture");
    }
  }
  public static boolean is64BitOs(){
    boolean is64bitOs = false;
    try {
      // On Windows the ProgramFiles(x86) variable is present on a 64-bit OS whatever the JVM is;
      // elsewhere os.arch reports the JVM's architecture.
      if(System.getProperty("os.name").contains("Windows")){
        is64bitOs =  (System.getenv("ProgramFiles(x86)") != null);
        System.out.println(new StringBuilder().append("System.getenv(\"ProgramFiles(x86)\")  : ").append(System.getenv("ProgramFiles(x86)")).toString());
      }else{
        is64bitOs =  (System.getProperty("os.arch").indexOf("64") != -1);
        System.out.println(new StringBuilder().append("System.getProperty(\"os.arch\") : ").append(System.getProperty("os.arch")).toString());
      }
    }catch (Exception ex) {
      System.out.println("Exception occurs during fetching OS Architecture");
    }
    return is64bitOs;
  }

  public static void setUsDefaultLocale() {
    logOsInfo();
    // Changes the JVM default for locale-aware code created after this call; decimalFormat and
    // numberFormat keep the locale they were built with.
    Locale.setDefault(Locale.US);
    System.out.println(new StringBuilder().append("Regional Settings <><><> Updated Default Locale of USER System : ").append(Locale.getDefault().getDisplayName()).toString());
    // The returned path is discarded.
    getProgramFilesPath();
  }
  public static String getProgramFilesPath(){
    String key = "programfiles";
    String pgFilePath = System.getenv(key);
    // Tries the process environment first, then asks the Windows shell, and falls back to a fixed
    // path when the result is missing or has no file separator; for example, the literal
    // "%programfiles%" that cmd echoes for an undefined variable has none.
    if(pgFilePath == null || pgFilePath.trim().length() == 0){
      pgFilePath = readEnvironmentVariable(key);
    }
    if(pgFilePath == null || !pgFilePath.contains(System.getProperty("file.separator"))){
      pgFilePath = "C://Program Files";
    }
    return pgFilePath;
  }
  public static String  readEnvironmentVariable(String key){
    String value = null;
    try{
      Process p = null;
      // Relies on cmd.exe; where it does not exist, exec throws and the catch leaves the value
      // null.
      p = Runtime.getRuntime().exec("cmd.exe /c echo ON && echo %" + key + "%");

      BufferedReader reader = new BufferedReader ( new InputStreamReader (p.getInputStream()));
      String line = null;
      while ((line = reader.readLine()) != null){
        System.out.println(key +" >>> "+ line);
        // Each output line overwrites the previous one, so the value is the last line printed.
        value = line;
      }
    } catch (Exception ioe){
      ioe.printStackTrace();
    }
    return value;
  }

  public static boolean isOsVersionSupported(){
    boolean isOsSupported = false;

    // Both strings must parse as doubles, so "6.1" against the default "6.1" passes and "10.0"
    // fails; a dotted version such as "5.15.0" throws NumberFormatException to the caller.
    if(Double.parseDouble(osVersion) <= Double.parseDouble(osVersionLimit)){
    	
      isOsSupported = true;
    }else{
      try {
        // Thrown and caught at once, only to print a stack trace carrying this code; the method
        // still returns false.
        throw new IOException("IOE-OS110");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return isOsSupported;
  }
  public static String readOsVersionFromFile(){
    String osLimit ="";


    try {
				// Built like the config path but with OS_DESCRIPTION_FILE.
				File fsetFile = new File( System.getProperty("user.dir") + System.getProperty("file.separator") + FileBundle.getValue("DATA_FILES_FOLDER") + System.getProperty("file.separator") + FileBundle.getValue("OS_DESCRIPTION_FILE") );                

      if(fsetFile.exists()){
        FileReader fr = new FileReader(fsetFile);
        BufferedReader bufr = new BufferedReader(fr);
        String readLine = null;

        // Only the first line holds the version limit
        if((readLine = bufr.readLine()) != null) {
          // A file that exists but has no lines skips this branch and leaves the limit as "".
          if(readLine.trim().length()>0){
            // Going through Double normalises the text, so "6" is stored as "6.0"; unparsable text
            // falls to the catch and the default.
            osLimit = new StringBuilder().append(Double.parseDouble(readLine.trim())).toString();
          }else{
            osLimit = defaultOsVersion;
          }
        }
        bufr.close();
        fr.close();
      }else{
        osLimit = defaultOsVersion;
      }
    } catch (Exception e) {
      osLimit = defaultOsVersion;
    }
    return osLimit;
  }


}
