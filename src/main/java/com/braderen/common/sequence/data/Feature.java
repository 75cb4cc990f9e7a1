package com.braderen.common.sequence.data;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * represents a feature in a sequence.
 */
public class Feature {

///////////////////////////////////////
/////////////ATTRIBUTES////////////////
///////////////////////////////////////

//RECORD NUMBER OF FEATURE
protected int featureNo;

//PARENT SEQUENCE RECORD NUMBER
protected int seqNo;

//LOCATION DESCRIPTION e.g "gene" Feature_Name
protected String locationDescription = "";

//START AND END POSITIONS
protected int startPos;
/**
 * startPos and endPos are not checked, so endPos may be set lower than startPos.
 */
protected int endPos;

//THE BASE PAIR SEQUENCE OF THE FEATURE
protected String baseSequence = "";

//THE FEATURE TYPE
protected String featureType = "";

//THE FEATURE NAME -- OPTIONAL, MAY BE NULL
protected String featureName = "";

//The search query that returned this feature
protected int blastQryNo = 0;

//whether the feature has been checked or not.
protected boolean checked;

//List of qualifiers associated with the feature.
//the values in the list are of type "Qualifier"
protected List qualifiers = new ArrayList();

//whether the feature has been flagged
protected boolean flagged = false ;

//complete feature key
protected String featureKey;

//holds qualifiers individually for a feature which may have several complex qualifiers
protected List parsedQualifiers;

//tells whether a feature has multiple qualifiers
protected boolean multipleQualifiers;

//Tells the relative position of this feature in a sequence record.
protected int position ;

//the variation string of the feature
protected String variationStr = "";

////////////////////////////////////
////////CONSTRUCTORS////////////////
////////////////////////////////////

    /**
     * zero-arguments constructor.
     */
    public Feature(){}

    /**
     * constructs a new instance of this class from the specified values.
     */
    public Feature(Feature feature){

        this.blastQryNo = feature.getBlastQryNo();
        this.endPos = feature.getEndPos();
        this.featureNo = feature.getFeatureNo();
        this.seqNo = feature.getSeqNo();
        this.startPos = feature.getStartPos();
        this.baseSequence = feature.getBaseSequence();
        this.featureName = feature.getFeatureName();
        this.featureType = feature.getFeatureType();
        this.locationDescription = feature.getLocationDescription();
        // The qualifier list is shared with the source feature, not copied. featureKey, the parsed
        // qualifiers, the flags and the position are not copied at all.
        this.qualifiers = feature.getQualifiers();
        this.variationStr = feature.getVariationStr();

    }

////////////////////////////////////////
////////////GETTERS/SETTERS/////////////
////////////////////////////////////////

/**
 * sets the record number of the feature.
 */
public void setFeatureNo(int featureNo) {

 this.featureNo = featureNo;

}

/**
 * sets the  parent (sequence record) record number of the feature.
 */
public void setSeqNo(int seqNo) {

 this.seqNo = seqNo;

}

/**
 * sets the flag in the feature.
 */
public void setFlagged(boolean flagged) {

 this.flagged = flagged ;

}

/**
 * gets the flag in the feature.
 */
public boolean isFlagged() {

 return flagged ;

}

/**
 * sets the location description of the feature (e.g. "gene", "ORF", etc.)
 */
public void setLocationDescription(String locationDescription) {

 this.locationDescription = locationDescription;

}

/**
 * sets the feature type of the feature (e.g. "u" etc.)
 */
public void setFeatureType(String featureType) {

 this.featureType = featureType;

}

/**
 * sets the query number which returned this feature.
 */
public void setBlastQryNo(int blastQryNo) {

 this.blastQryNo = blastQryNo;

}

/**
 * sets the "checked" status of the feature.
 */
public void setChecked(boolean checked) {

 this.checked = checked;

}

/**
 * returns the number of the query which returned the feature.
 */
public int getBlastQryNo() {

 return blastQryNo;

}

/**
 * sets the base pair sequence of the feature.
 */
public void setBaseSequence(String baseSequence) {

 this.baseSequence = baseSequence;

 // Each of the setters for the base sequence, name and key parses the qualifiers again; the result
 // depends only on baseSequence and featureKey.
 parseQualifiers();

}

 /**
  * sets the optional feature name.
  */
 public void setFeatureName(String featureName) {

   this.featureName = featureName;

   parseQualifiers();

 }

/**
 * sets the start position of the feature.
 */
 public void setStartPos(int startPos) {

   this.startPos = startPos;

}

 /**
  * sets the end position of the feature.
  */
 public void setEndPos(int endPos) {

   this.endPos = endPos;

 }

 /**
  * returns the record number of this feature.
  */
 public int getFeatureNo() {

   return featureNo;
 }

 /**
  * returns the parent record number of this feature.
  */
 public int getSeqNo() {

   return seqNo;
 }

 /**
  * returns the base pair sequence of this feature.
  */
 public String getBaseSequence() {

   return baseSequence;
 }

 /**
  * returns the description of this feature, e.g. "ORF".
  */
 public String getLocationDescription() {

   return locationDescription;
 }

 /**
  * returns the feature type of this feature, e.g. "u".
  */
 public String getFeatureType() {

   return featureType;
 }

 /**
  * returns the start position of this feature.
  */
 public int getStartPos() {

   return startPos;
 }

 /**
  * returns the end position of this feature.
  */
 public int getEndPos() {

   return endPos;
 }

 /**
  * returns the (optional) name of this feature.
  */
 public String getFeatureName() {

   return featureName;
 }

////////////////////////////////////////////
////////////OTHER METHODS///////////////////
////////////////////////////////////////////
 /**
  * returns whether the feature has been checked or not.
  */
 public boolean isChecked() {

   return checked;
 }

 /**
  * adds a qualifier to the list.
  */
 public void addQualifier(Qualifier qualifier){

   qualifiers.add(qualifier);

 }

/**
 * returns the list of qualifiers associated with the feature.
 * The list contains objects of type <code>Qualifier</code>
 */
 public List getQualifiers() {

   return qualifiers;

 }

 /**
  * sets the list of qualifiers for this feature.
  */
 public void setQualifiers(List qualifiers) {

   this.qualifiers = qualifiers;

 }

 /**
  * puts the complete feature key in the "featureKey" attribute.
  */
 public void setFeatureKey(String key){

   this.featureKey = key;
   parseQualifiers();


 }

 /**
  * returns the feature key.
  */
 public String getFeatureKey(){

   return this.featureKey;

 }

 /**
  * returns the qualifiers parsed for this feature.
  */
 public List getParsedQualifiers(){

   return this.parsedQualifiers;

 }

 /**
  * returns the specified number of qualifiers found for this feature.
  */
 public int getQualifierCount(){

   // parsedQualifiers stays null until parseQualifiers runs on a non-blank base sequence, so
   // calling this before then throws a null pointer exception.
   return this.parsedQualifiers.size();

 }

 /**
  * sets the array of qualifiers for this feature.
  */
 public void setParsedQualifiers(List theQualifers){

   this.parsedQualifiers = theQualifers;

 }

 /*
  * tells whether the feature has multiple qualifiers or just a single one.
  */
 public boolean hasMultipleQualifiers(){

   // With no parsed qualifiers the last stored flag is returned unchanged.
   if (parsedQualifiers != null){

    if(parsedQualifiers.size() > 1){

      multipleQualifiers = true;

    }
    else
      multipleQualifiers = false;

   }

   return this.multipleQualifiers;

 }


 /**
  * sets the boolean for this feature (multiple qualifiers or not).
  */
 public void setMultipleQualifiers(boolean value){

   this.multipleQualifiers = value;

 }

 /**
  * splits up the baseSequence into many qualifiers (if multiple) and stores them in the parsedQualifier List.
  * The will be added into the <code>parsedQualifiers</code> attribute.
  */
 public void parseQualifiers(){

   // A blank base sequence leaves the old parsed qualifiers and flag as they were.
   if (baseSequence.trim().length() > 0){

     String thisSequence = new String(this.baseSequence);
     parsedQualifiers = new ArrayList();

     // just some parsing here ...
     if (thisSequence.indexOf("/") != -1){

       // With "/" as the delimiter, "gene/note=x/gene" with key "gene" gives just ["note=x"];
       // empty pieces between slashes are never returned.
       StringTokenizer strTk = new StringTokenizer(thisSequence.trim(),"/");

       while (strTk.hasMoreTokens()){

         String temp = strTk.nextToken().trim();

  //skip tokens equal to the feature key
       if (temp.equals(featureKey)) {
         ;
       }
       else {
         parsedQualifiers.add(temp);
       } 
   
       }

     }//end of if
      else {
        // if only one qualifier is present in the original feature key
        // then the whole string is added as the parsed qualifier element.
        // This makes the getQualifierCount method of it as 1. this clearly
        // indicates only one qualifier for this feature.
          parsedQualifiers.add(thisSequence);

        }

      // The flag is only ever set to true here and never back to false, so it can stay true after
      // a reparse that finds a single qualifier.
      if (parsedQualifiers.size() >1){
        multipleQualifiers = true;
      }


    } //end of if



  }

  /**
   * returns the position (relative) of the feature in the parent sequence record.
   */
  public int getPosition(){

    return position;

  }

  /**
   * sets the position (relative) of the feature in the parent sequence record.
   */
  public void setPosition(int position){

    this.position = position;

  }

  /**
   * returns the variation string of this feature.
   */
  public String getVariationStr(){

    return this.variationStr;

  }

  /**
  * sets the variation string of this feature.
  */
  public void setVariationStr(String str){

    this.variationStr = str;

  }

/**
 * returns a display string of the feature. 
 */
  public String toString() {

   StringBuffer sb = new StringBuffer();

   sb.append ("\n\n\t\tFeatureNo          : ") ;
   sb.append(featureNo);

   sb.append ("\n\t\tSeqNo              : ") ;
   sb.append( seqNo);

   sb.append ("\n\t\tLocationDescription: ") ;
   sb.append(locationDescription);

   sb.append ("\n\t\tStarPos : ") ;
   sb.append( startPos);

   sb.append ("\n\t\tEndPos : ") ;
   sb.append(endPos);

   sb.append ("\n\t\tBase : ") ;
   sb.append( baseSequence);

   sb.append ("\n\t\tFeatureName        : ") ;
   sb.append( featureName);

   sb.append ("\n\t\tFeatureType         : ") ;
   sb.append(featureType);

   sb.append ("\n\t\tBlastQryNo         : ") ;
   sb.append(blastQryNo);

   sb.append ("\n\t\tChecked            : ") ;
   sb.append (this.checked);

   sb.append ("\n\t\tVariationStr            : ") ;
   sb.append(this.variationStr);
   
   sb.append ("\n\t\tQualifierList      : ") ;
   sb.append (qualifiers.toString());

   return sb.toString();

 }

    /**
     * compares features based on their feature numbers.
     */
public int compareTo(Object obj ){
    Feature feature =  (Feature)obj;
    // The feature numbers are compared directly instead of subtracted, so the result cannot
    // overflow for extreme values.
    return (this.featureNo == feature.featureNo)? 0 :  (this.featureNo < feature.featureNo)? -1:1;
}


} ///////////////////End of Feature Class/////////////////////
