package com.braderen.common.sequence.masked;

import com.braderen.common.general.data.TextBuffer;
import com.braderen.common.general.exception.InvalidFileException;
import com.braderen.common.oligo.data.RepeatRegion;
import com.braderen.common.sequence.SequenceBundle;
import com.braderen.common.sequence.data.SequenceRecord;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 *A class to parse repeat masked sequence related data. This obsevable
 * class will notify the observer as the parsing of each sequence record is
 * completed. After the parsing has been completed, the observer can call
 * a method to get the regions in the sequence which have been marked as repeat.
 */
public class MaskedSequenceParser extends Observable {

/**
 *the input sequence file (in masked format) which will be parsed.
 */
private BufferedReader reader ;

/**
 *the current(last) sequence record which has been parsed.
 */
private SequenceRecord currentRecord = new SequenceRecord();

/**
 *a list of sequence records.
 */
private List records = new ArrayList();

/**
 *a set of repeat regions which have been computed for the
 * last parsed record.
 */
private Set repeatRegions = new TreeSet();

/**
 *the list of sequence object parsed till now.
 */
List sequences = new ArrayList() ;

/**
 *marks the repeat annotations section.
 */
final String repeatAnnotationsMarker = "REPEAT ANNOTATIONS";

/**
 *marks the beginning of the masked sequence data in an html file.
 */
final String maskedSequenceMarker = "MASKED SEQUENCE";

/**
 *the beginning tag of an html document.
 */
final String htmlMarker = "<HTML>";

/**
 *the unique tag for identifying pre tags.
 */
final String preMarker = "<PRE>";

/**
 *the gt token of any html document.
 */
final String gtEntity = "gt;" ;

/**
 *a tag (or symbol) with defines the
 *begining of a new sequence record.
 *It may appear before the defintion of the fasta sequence.
 */
final String gtMarker = ">";

/**
 *the default constructor which accepts a reader as the input feed to parse the file.
 */
public MaskedSequenceParser(BufferedReader reader){

  // The reader is used as given and never closed here, so the caller keeps ownership of it.
  this.reader = reader ;

  //set the default parameters for the current sequence record.
 currentRecord.setDefinition(" ") ;
 // Giving the first record the same defaults that each later record gets after a header line means
 // every record starts out alike.
 currentRecord.setGiNo(0) ;
 currentRecord.setOriginalFormat(SequenceRecord.FORMAT_FASTA);

}


 /**
  * parses the data in the masked file, stores the sequence data,
  * notifies the observer about each sequence record it has parsed.
  * @throws InvalidFileException if the file is not of masked file format.
  * @return a list of <code>SequenceRecord</code> objects parsed from the data in the file.
  */
 public List parse() throws InvalidFileException , IOException{

// Only the first line is used to detect the format; HTML takes priority over a plain '>' header.
boolean hasHtmlTag = false ;
boolean hasGtMark = false ;

try{

 // On an empty input readLine returns null, and the null pointer exception thrown by toUpperCase
 // is caught below and reported as an invalid file.
 String tmp = reader.readLine() ;

 //check if the current line has any html code
 if (tmp.toUpperCase(Locale.ENGLISH).indexOf(htmlMarker) != -1
    || tmp.indexOf("<!") != -1  ){

   hasHtmlTag = true ;

 }

  //check if line has any symbols which mark a new line
  //eg > or gt;
  if (tmp.indexOf(gtMarker) != -1){

    hasGtMark = true;

  }

 //the file has some html markers, so parse the file as html
 if(hasHtmlTag == true){

  // In HTML input, any sequence data before the masked sequence marker is skipped, and parsing
  // starts at its header line.
  skipToMaskedSequence() ;
  parseHtmlRecords() ;
 }
 else if (hasGtMark!=true){
   throw(new InvalidFileException(SequenceBundle.getValue("MASKED_FILE_INV_FORMAT")));
 }
else{
//parse line wise save if a line has > or gt marker.
  parseHeaderLine(tmp);
  // The first line has already been read here, so it has to be handed to parseHeaderLine directly
  // to set the definition of the first record.
  parseTextRecords();
}

}
catch (NullPointerException np){
  // Any null pointer exception thrown during parsing, not just the one from the first line, ends
  // up as an invalid format error.
  throw(new InvalidFileException(SequenceBundle.getValue("MASKED_FILE_INV_FORMAT")));
}

// The same list is returned on every call and keeps growing if parse is called again.
return sequences;

}

/**
 * reads all text from the reader till the <CODE>maskedSequenceMarker</CODE>
 * is found.
 */
private void skipToMaskedSequence() throws InvalidFileException , IOException{
SequenceRecord record = null ;
String line = null ;

   // The marker match ignores case, so a line containing "Masked Sequence" also ends the skip.
   while((line = reader.readLine()) != null
   && line.toUpperCase().indexOf(maskedSequenceMarker) == -1 ){
//skip till the masked marker is found
   }

    if(line == null){
      throw(new InvalidFileException(SequenceBundle.getValue("MASKED_FILE_INV_FORMAT")));
    }

   // The marker line itself may hold the <PRE> tag and the first header, so it is parsed as a
   // header instead of being thrown away.
   parseHeaderLine(line);

    return ;
}

/**
 * parses data from the reader for records having html markers.
 */

 private void parseHtmlRecords() throws InvalidFileException , IOException{

   String line = "";

   TextBuffer dataBuffer = new TextBuffer();

   while ((line = reader.readLine()) != null){

          // Any '<' after the data starts ends the HTML block. If at least one base was collected,
          // the last record is stored and parsing stops; otherwise the file is rejected.
          if (line.indexOf('<') != -1) {
            if(dataBuffer.getSize() != 0) {

              currentRecord.setSequence(dataBuffer);
              computeRepeatRegions() ;
              // Observers are notified only after the regions are computed, so getRepeatRegions
              // already matches the record they receive.
              sequences.add(currentRecord);
              setChanged();
              notifyObservers(currentRecord);
              return;
            }
            else {
              throw (new InvalidFileException(SequenceBundle.getValue("MASKED_FILE_INV_FORMAT")));
            }
          }

          // A header line with no bases collected before it is rejected, so a record that is only
          // a header can never be stored.
          if (line.indexOf(gtEntity) != -1 || line.indexOf(gtMarker) != -1) {

            if (dataBuffer.getSize() == 0) {
              throw (new InvalidFileException(SequenceBundle.getValue("MASKED_FILE_INV_FORMAT")));
            }

          currentRecord.setSequence(dataBuffer);
           // Here the record is added before its repeat regions are computed, unlike in the
           // closing branch; only the notification has to come after the computation.
           sequences.add(currentRecord);
            computeRepeatRegions() ;
          //now notify the observers and start creating new record.

          setChanged();
          notifyObservers(currentRecord);

          // The next header is parsed into a new record so that the record just handed to
          // observers is left unchanged.
          currentRecord = new SequenceRecord() ;

          dataBuffer = new TextBuffer();

          //extract the definition from the line
         parseHeaderLine(line);
         currentRecord.setGiNo(0);
         currentRecord.setOriginalFormat(SequenceRecord.FORMAT_FASTA);

        }
    else {
      //append the data to the buffer.
      StringTokenizer st = new StringTokenizer(line, " 1234567890\t\n\r\f", false);

                while(st.hasMoreTokens()){
                    dataBuffer.append(st.nextToken());
                }
       }
  }

         // This is reached only when the input ends without a closing tag, so the file counts as
         // truncated and is rejected even if it has data.
         if (dataBuffer.getSize() == 0 || line == null ){
        throw(new InvalidFileException(SequenceBundle.getValue("MASKED_FILE_INV_FORMAT"))) ;
      }

         return ;
}

/**
 * parses the data from the reader which has no html marker.
 */

 private void parseTextRecords() throws InvalidFileException , IOException{

   String line = "";

   TextBuffer dataBuffer = new TextBuffer();

   while ((line = reader.readLine()) != null){

          // The header check is the same as in the HTML path, so a "gt;" entity also starts a new
          // record in plain text.
          if (line.indexOf(gtEntity) != -1 || line.indexOf(gtMarker) != -1) {

            if (dataBuffer.getSize() == 0) {
              throw (new InvalidFileException(SequenceBundle.getValue("MASKED_FILE_INV_FORMAT")));
            }

          currentRecord.setSequence(dataBuffer);
           sequences.add(currentRecord);
            computeRepeatRegions() ;
          //now notify the observers and start creating new record.

          setChanged();
          notifyObservers(currentRecord);

          currentRecord = new SequenceRecord() ;

          dataBuffer = new TextBuffer();


        //need to extract the definition from the line, so pass it
          //to special method
         parseHeaderLine(line);
         currentRecord.setGiNo(0);
         currentRecord.setOriginalFormat(SequenceRecord.FORMAT_FASTA);

        }
    else {
      //append the data to the buffer.
      StringTokenizer st = new StringTokenizer(line, " 1234567890\t\n\r\f", false);

                while(st.hasMoreTokens()){
                    dataBuffer.append(st.nextToken());
                }
       }
  }

         // At end of input the last record is stored only if it has bases; an empty trailing
         // record makes the whole file invalid, even after earlier records were reported.
         if (dataBuffer.getSize() != 0){
         currentRecord.setSequence(dataBuffer);
         sequences.add(currentRecord);
         computeRepeatRegions() ;
         setChanged();
         notifyObservers(currentRecord);
        }
         else {
           throw(new InvalidFileException(SequenceBundle.getValue("MASKED_FILE_INV_FORMAT"))) ;
         }
         return ;

  }


/**
 *computes the list of repeat regions present in the currently parsed sequence record.
 *The regions are addedd to the list <CODE>repeatRegions</CODE>.
 */
public void computeRepeatRegions() {

 // Repeat bases are 'N', 'X' or any lower-case letter. A region is a run of these, stored as
 // 1-based inclusive positions.
 char [] tmp = (currentRecord.getSequence().toString()).toCharArray();
 int length = tmp.length ;

 // Only the regions of the latest record are kept, so each computation replaces the regions found
 // before.
 repeatRegions.clear();

 int index = 0 ;

 int recordStartPos = 0;
 int recordEndPos = 0 ;

 for (int i = 0 ; i < length; i++){

   if (tmp[i] == 'N' || tmp[i] ==  'X'  || Character.isLowerCase(tmp[i])){

     // For "ACnnN" the run starts at index 2 and stops at 5, which gives region 3..5.
     recordStartPos = i + 1 ;//the (1-based) position of the first repeat base in the sequence.

      while (tmp[i] == 'N' || tmp[i] == 'X' || Character.isLowerCase(tmp[i])){

        i++;

        // The bounds check stops the scan at a run that reaches the end of the sequence; then i
        // equals the length, which is still the correct 1-based end.
        if (tmp.length <= i){
          break ;
        }

      }

     // On exit i points to the first base that is not a repeat, and that index equals the 1-based
     // end of the run. The outer loop's i++ then skips that base, which is never a repeat.
     recordEndPos = i ;
     RepeatRegion rr = new RepeatRegion(recordStartPos, recordEndPos) ;
     repeatRegions.add(rr);

   }

}

}

/**
 * returns all the repeat regions found in the returned set at the point of last parsing.
 */
public List getRepeatRegions(){

// A copy is returned in the TreeSet's sort order, so callers cannot change the stored set.
return new ArrayList(repeatRegions) ;

}

/**
 *parsed the line which marks the beginninig of a new sequence record.
 * e.g. a line starting with the _gt_ entity.
 */
 private void parseHeaderLine(String line) throws InvalidFileException, IOException{

   //if a pre tag is present, skip to the sequnce data
   int preMarkerPos = line.toUpperCase().indexOf(preMarker);

   if (preMarkerPos != -1){

     // The offset 5 is the length of "<PRE>", so the search continues just after the tag.
     String sub = line.substring(preMarkerPos + 5);

     int gtMarkerPos ;

     //if a symbol has been found, set the definiton and return.

          //if entity found
          if ((gtMarkerPos = sub.indexOf(gtEntity)) != -1){

            // The offset 3 is the length of "gt;"; the definition is whatever follows the entity.
            currentRecord.setDefinition(sub.substring(gtMarkerPos + 3 )) ;

          }
          //if the symbol corresponsing to the entity found
          else if ((gtMarkerPos = sub.indexOf(gtMarker)) != -1){

            currentRecord.setDefinition(sub.substring(gtMarkerPos + 1 )) ;
          }

     if (gtMarkerPos != -1) {
       return ;
     }

         //find the first occurance of the gt markers and skip till the data
          String outStr = "";
          String next;


          // If the <PRE> line has no header, lines are read until one has either marker; the lines
          // skipped over are lost.
          while ((next = reader.readLine())!= null){

          int gtEntityPos ;

          if ((gtEntityPos = next.indexOf(gtEntity)) != -1){

            currentRecord.setDefinition(next.substring(gtEntityPos + 3 )) ;
            break;
          }
          else{

            int gtMarkerPos2 ;

          if ((gtMarkerPos2 = next.indexOf(gtMarker)) != -1){

            currentRecord.setDefinition(next.substring(gtMarkerPos2 + 1 )) ;
            break;
          }
      }

     }

   // Reaching the end of input before any header is an invalid format.
   if (next == null){
     throw(new InvalidFileException(SequenceBundle.getValue("MASKED_FILE_INV_FORMAT")));
   }

   return ;
   }

   //check if an entity has been found in the current line
    int gtEntityPos ;

   // The entity is checked before '>', so a line containing both takes its definition after the
   // entity.
   if ((gtEntityPos = line.indexOf(gtEntity)) != -1){

      currentRecord.setDefinition(line.substring(gtEntityPos + 3 )) ;

    }
    else{

      int gtMarkerPos2 ;

    if ((gtMarkerPos2 = line.indexOf(gtMarker)) != -1){

      currentRecord.setDefinition(line.substring(gtMarkerPos2 + 1 )) ;

    }

 }
 }

public static void main(String [] args){
 try{
  BufferedReader br = new BufferedReader(new FileReader("C:\\temp\\RepeatMaskerWithNoRept.htm"));
  MaskedSequenceParser parser = new MaskedSequenceParser(br);

   System.out.println("=====================================================");
   long start = System.currentTimeMillis() ;
   System.out.println("START PARSING>>>" + start);
   List seqs = parser.parse() ;
   long end = System.currentTimeMillis() ;
   System.out.println("END >>>> " + end);
   System.out.println("TIME ELAPSED >>> >> " + (end- start));
   System.out.println("=======================================================");
  SequenceRecord rec ;
  for (int i = 0 ; i < seqs.size() ; i++){

rec = (SequenceRecord) seqs.get(i);

System.out.println ("Seq>>> " + rec);
  System.out.println("================================================");
  }
 }
 catch(Exception e){
  System.out.println ("MSGE>>>> " + e.getMessage());
   e.printStackTrace();
  }

 }
}
