package com.braderen.common.sequence.data;

import com.braderen.common.general.data.TextBuffer;

import java.util.ArrayList;
import java.util.List;

 /**
  * a sequence record is a sequence together with its definition, features,
  * annotations and other related data.
  */
public class SequenceRecord {

  private final static int DEFAULT_UNSET = 0;

 /*
  the formats in which a sequence may originally have been retrieved.
  */
 public final static int FORMAT_RAW = 0;
 /**
  * FORMAT_RAW, STATE_NONE and STATE_OFF all equal 0, as do STATE_ON and STATE_ALT with 1, so these
  * values cannot tell the groups apart.
  */
 public final static int FORMAT_HTML = 1;
 public final static int FORMAT_TEXT = 2;
 public final static int FORMAT_FASTA = 3 ;
 public final static int FORMAT_OTHER = 4 ;

 public final static int STATE_NONE = 0;
 public final static int STATE_ON = 1;
 public final static int STATE_PAUSED = 2;

public final static int STATE_ALT = 1;
public final static int STATE_OFF = 0;

  public final static int CODE_7 = 7;
public final static int CODE_8 = 8;
public final static int CODE_2 = 2;
public final static int CODE_9 = 9;
public final static int CODE_10 = 10;

 /**
  * the sequence number of a sequence in the current result set.
  * This will make more sense if the the sequence is part of
  *  a list of sequences.
  */
 private int seqNo;

 /**
  *the unique accession number of the current sequence.
  */
 private String accessionNo;

 /**
  *the GINo of the seq.
  */
 private int giNo;

 /**
  *the format in which the sequence was retrieved, one of the FORMAT_ constants.
  */
  private int originalFormat;

 /**
  * the definition of the current sequence as taken from the fasta file format.
  */
 private String definition;

 /**
  * the source of the sequence.
  */
 private int source = 1 ;


 /**
  * the sequence data as a string buffer.
  */
  private TextBuffer sequence = new TextBuffer();

/**
 *the offset of the first base to be displayed on
 * the screen.
 */
private int offset = 0 ;

 /**
  * indicates the frame of the sequence.
  */
private int frame = 2;

/**
 *stores any comment associated with the sequence.
 */
private String comment = "";

/**
 *the quality of the sequence.
 */
private int quality = 0 ;

/**
 *specifies the strand orientation of this sequence.
 */
private int strand = 0 ;

/**
 * stores the locus name of the seq.
 */
private String locusName = "" ;

public final static int CODE_5 = 5;
public final static int CODE_6 = 6;

/**
 * the molecule count of the sequence.
 */
 private int moleculeCount;

 /**
  * the id of the genome to which a prokaryote belongs.
  */
 private int genomeRef ;

 private int baseCount ;

/**
 * store away the cds information of the sequence.
 */

private CDSInfo cdsInfo = new CDSInfo();

/**
 * list of features, if any, that are associated with this particular sequence.
 */
private List features = new ArrayList();

 /**
  * the names of the source organism and strain from where the sequence had been obtained.
  */
 private String sourceName , strainName ;

 /**
  *the annotations, if any, of the sequence.
  */
 private List annotations = new ArrayList();

/**
 * the molecule type of the seq.
 */
 public final static String TYPE_DNA = "DNA";
 public final static String TYPE_MRNA = "MRNA";
private String moleculeType = TYPE_MRNA;

/*
the organism of the sequence.
*/

public final static String ORGANISM_EUKARYOTA = "Eukaryota";
public final static String ORGANISM_BACTERIA = "Bacteria";
public final static String ORGANISM_ARCHAEA = "Archaea";
private String organism = ORGANISM_EUKARYOTA;

 /**
  * setter for <code>baseCount</code>.
  */
  public void setBaseCount(int baseCount){

   this.baseCount = baseCount ;
  }

 /**
  * getter for <code>baseCount</code>.
  */
  public int getBaseCount(){

   return baseCount ;

  }

/**
 * sets the display offset for this sequence.
 */
public void setOffset(int offset){

 this.offset = offset;
}

/**
 * returns the display offset for this sequence.
 */
 public int getOffset (){

   return offset;
 }


/**
 * sets the strand orientation for this sequence.
 */
public void setStrand(int strand){

 this.strand = strand;
}

/**
 * returns the strand orientation for this sequence.
 */
 public int getStrand (){

   return strand;
 }

 /**
  * sets the frame of the sequence.
  */
 public void setFrame(int frame) {

   this.frame = frame;

 }

 /**
  * sets the quality of the sequence.
  */
 public void setQuality(int quality) {

   this.quality = quality;

 }


 /**
  * returns the quality associated with the sequence.
  */
 public int getQuality() {

   return quality;
 }

 /**
  * sets the comment associated with the sequence.
  */
 public void setComment(String comment) {

   this.comment = comment;
 }

  /**
   * sets the locus name associated with the sequence.
   */
  public void setLocusName(String locusName) {

    this.locusName = locusName;

  }

 /**
  * returns frame of the sequence.
  */
 public int getFrame() {

   return frame;

 }

 /**
  * returns the comment associated with the sequence.
  */
 public String getComment() {

   return comment;

 }

 /**
  * returns the locus name associated with the sequence.
  */
 public String getLocusName() {

   return locusName;

 }

 /**
  * adds a list of features to the seq record.
  */
 public void addFeatures(List features) {

   this.features.addAll(features) ;

}

/**
 *returns the list of features associated with the sequence.
 */
public List getFeatures() {

    return features;

}

/**
 * returns the list of annotations associated with the sequence.
 */
public List getAnnotations() {

 return annotations;

}

/**
 * sets the list of annotations for the seq.
 */
public void setAnnotations(List annotations) {

 this.annotations = annotations;

}



 /**
  * zero argument constructor
  */
 public SequenceRecord() {

 }

 /**
  * Only the feature and annotation lists are copied, so adding to them does not affect the source.
  * The sequence buffer and the CDS info are shared with the source record.
  */
 public SequenceRecord(SequenceRecord sequenceRecord) {

   this.giNo = sequenceRecord.getGiNo() ;
   this.strand = sequenceRecord.getStrand() ;
   this.moleculeCount = sequenceRecord.getMoleculeCount();
   this.originalFormat=sequenceRecord.getOriginalFormat();
   this.seqNo=sequenceRecord.getSeqNo();
   this.offset=sequenceRecord.getOffset();
    this.frame= sequenceRecord.getFrame();
    this.source = sequenceRecord.getSource();
   this.genomeRef = sequenceRecord.getGenomeRef();
   this.quality = sequenceRecord.getQuality();
   this.sequence= sequenceRecord.getSequence();
    // baseCount is taken again from the shared sequence and not from the source's own baseCount.
    this.baseCount = sequence.getSize() ;
   this.cdsInfo=sequenceRecord.getCdsInfo();
   this.accessionNo=sequenceRecord.getAccessionNo();
   this.definition=sequenceRecord.getDefinition();
   this.moleculeType=sequenceRecord.getMoleculeType();
   this.organism = sequenceRecord.getOrganism();
   this.locusName=sequenceRecord.getLocusName();
   this.features=new ArrayList(sequenceRecord.getFeatures());
   this.sourceName=sequenceRecord.getSourceName();
   this.strainName=sequenceRecord.getStrainName();
   this.annotations=new ArrayList(sequenceRecord.getAnnotations());

 }

 /**
  * sets the sequence number for the current sequence, if it is in a list.
  */
 public void setSeqNo(int seqNo) {

   this.seqNo = seqNo;

 }

 /**
  * sets the accession no. the current sequence, if it has specified one.
  */
 public void setAccessionNo(String accessionNo) {

   this.accessionNo = accessionNo;

 }

 /**
  * sets the original format in which the sequence was retrieved.
  */
 public void setOriginalFormat(int originalFormat) {

   this.originalFormat = originalFormat;

 }

 /**
  * sets the GINo for the current sequence.
  */
 public void setGiNo(int giNo) {

   this.giNo = giNo;

 }

 /**
  * sets the definition of the current sequence as specified in the Fasta file format.
  */
 public void setDefinition(String definition) {

   this.definition = definition;

 }

 /**
  * sets the source of the sequnce.
  */
 public void setSource(int source) {

   this.source = source;

 }

 /**
  * gets the sequence number of a sequence.
  */
 public int getSeqNo() {

   return seqNo;
 }

 /**
  * gets the accession no of the sequence.
  */
 public String getAccessionNo() {

   return accessionNo;

 }

 /**
  * gets the GI no. of the sequence.
  */
 public int getGiNo() {

   return giNo;
 }

 /**
  * returns the original format in which the file submitted by the user for processing.
  */
 public int getOriginalFormat() {

   return originalFormat;

 }

 /**
  * returns the definition of the current sequence as specified in the Fasta file.
  */
 public String getDefinition() {

   return definition;

 }


 /**
  * returns the source of the sequnces.
  */
 public int getSource() {

   return source;

 }

 /**
  * sets the new sequence of the object.
  * @param sequence the new sequence
  */
 public void setSequence(TextBuffer sequence) {

   this.sequence = sequence;
   // baseCount is a snapshot taken now; if the buffer is appended to later, the count is out of
   // date until setSequence is called again.
   this.baseCount = this.sequence.getSize();

 }

 /**
  * returns the sequence of the object.
  */
 public TextBuffer getSequence() {

   return sequence;

 }

 /**
  * returns the sequence of the object formatted for display, with 80 bases per line.
  * Each line starts with the (1-based) position of its first base, followed by a tab.
  */
 public String formatSequence() {
   final int DISPLAY_BASES = 80;
   String newline = "\n";
   String tab = "\t";
   int sequenceSize = sequence.getSize();

   // This is only a starting capacity for the buffer; the buffer still grows when line numbers and
   // tabs make the text longer.
   int sizeWithLineSeparator = sequenceSize + (sequenceSize % DISPLAY_BASES) + 1;

   StringBuffer buff = new StringBuffer(sizeWithLineSeparator);


   for (int i = 0; i < sequenceSize; i += DISPLAY_BASES) {

     // Each line begins with the 1-based position of its first base, for example "81\t" for the
     // second line. The last line is cut at the end of the sequence.
     buff.append( (i + 1) + tab + sequence.substring(i, Math.min(i + DISPLAY_BASES ,sequenceSize )) + newline);

   }

   return buff.toString();

 }

/**
 * sets the cds info for this sequence.
 */
 public void setCdsInfo(CDSInfo cdsInfo) {

   this.cdsInfo = cdsInfo;
 }

/**
 * returns the associated cds info for this seq.
 */
 public CDSInfo getCdsInfo() {

   return cdsInfo;
 }

/**
 * sets the moleule type of the seq.
 */
 public void setMoleculeType(String moleculeType) {

   this.moleculeType = moleculeType;

 }

/**
 * returns the molecule type  of the seq.
 */
 public String getMoleculeType() {

   return moleculeType;

 }

/**
 * sets the organism.
 */
 public void setOrganism(String organism) {

   this.organism = organism;

 }

/**
 * returns the organism of the seq.
 */
 public String getOrganism() {

   return organism;

 }

 /**
  * sets the total molecule count of this seq.
  */
 public void setMoleculeCount(int moleculeCount) {

   this.moleculeCount = moleculeCount;

 }

 /**
  * returns the molecule count associated with this sequence.
  */
 public int getMoleculeCount() {

   return moleculeCount;

 }

 /**
  * sets the id of the genome to which a prokaryote belongs.
  */
 public void setGenomeRef(int genomeRef) {

   this.genomeRef = genomeRef;

 }

 /**
  * returns the genome ref id for a prokaryote.
  */
 public int getGenomeRef() {

   return genomeRef;

 }

/**
 *returns the source name (organism name) for this sequence.
 */
public String getSourceName(){

 return sourceName;

}

/**
 *return the source name (strain name) for this sequence.
 */
 public String getStrainName(){

 return strainName;

}

 /**
  * sets the name of the source organism.
  */
 public void setSourceName(String sourceName) {

   this.sourceName = sourceName;

 }

   /**
  * sets the name of the source strain.
  */
 public void setStrainName(String strainName) {

   this.strainName = strainName;

 }

/**
 * overriden toString() to display the data in the current sequence record.
 */
 public String toString() {

   StringBuffer sb = new StringBuffer();

   sb.append ("\nSeq No          : ") ;
   sb.append(seqNo);

   sb.append ("\nAccession No    : ") ;
   sb.append( accessionNo);

   sb.append ("\nGI No           : ") ;
   sb.append(giNo);

   sb.append ("\nOriginal Format : ") ;
   sb.append( originalFormat);
   sb.append ("\nDefinition      : ") ;

   sb.append( definition);

   sb.append ("\nSource          : ") ;
   sb.append(source);

   sb.append ("\nFeatureList    : ") ;
   sb.append(features.toString());

   sb.append ("\nBases           : ") ;
   sb.append(sequence.getSize());

   sb.append ("\n CDS Info :") ;
   sb.append(cdsInfo);

   sb.append ("\nitsMoleculeType :") ;
   sb.append(moleculeType);

   sb.append ("\nOrganism :") ;
   sb.append(organism);

   return sb.toString();




 }

public static void main(String args[]){

  SequenceRecord tmp = new SequenceRecord();

}

 /**
  *adds the given list of annotations to the current record.
  */
 public void addAnnotations(List annotations){

 // Annotations may be null after setAnnotations(null), so the list is created again before adding.
 if (this.annotations != null){

   this.annotations.addAll(annotations) ;
   }
   else{

     this.annotations = new ArrayList();
   this.annotations.addAll(annotations) ;

   }
 }

}
