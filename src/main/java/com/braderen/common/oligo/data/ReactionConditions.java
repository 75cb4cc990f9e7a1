/*
 * Holds one set of reaction conditions: temperature, beacon temperature, and the monovalent, Mg,
 * dNTP, nucleic acid, primer and probe concentrations, including LNA primer and probe. Each
 * quantity is kept as a current value together with its Default, LR and UR values. The int
 * constructor takes a design code and overrides the field-initializer values for that code.
 * getSaltEquiv and its variants fold monovalent, Mg and, for code 13, dNTP into one molar salt
 * figure. getRCHeaders, getRCValues and getRCUnits build three lists that must line up index by
 * index for printing; each picks its rows from the same design code and dNTP test, so a change in
 * one must be mirrored in the other two.
 */
package com.braderen.common.oligo.data;

import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.print.PrintBundle;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/******************************************************************************************
 * Data structure which stores the reaction conditions. Allows access to this information *
 */
public class ReactionConditions
    implements Serializable, Comparable {

  /**
   * Kept fixed so serialized instances stay readable as long as the class's serial form is
   * unchanged.
   */
  static final long serialVersionUID = 407045123456788L;

  /**
   * Instance constants with literal initializers; they seed the its* fields below and are the
   * values the design-code switch in the int constructor chooses from.
   */
  public final float TEMPRATURE_DEFAULT = 25.0f;
  public final float TEMPRATURE_LR = 0.0f;
  public final float TEMPRATUR_UR = 100.0f;
  public final float TEMPRATURE_ALPHA_DEFAULT = 50.0f;
  public final float MONOVALENT_CONC_DEFAULT = 50.0f;
  public final float MONOVALENT_CONC_LR = 0.0f;
  public final float MONOVALENT_CONC_UR = 10000.0f;
  public final float MONOVALENT_CONC_DEFAULT_SYBR_BEACON_TAQMAN = 100f;
  public final float MONOVALENT_CONC_DEFAULT_HRM = 100f;
  public final float MONOVALENT_CONC_DEFAULT_LNA = 100.0f;
  public final float NASBA_MONOVALENT_CONC_DEFAULT = 100.0f;
  public final float MG_CONC_BEACON_DEFAULT = 3.0f;
  public final float MG_CONC_TAQMAN_DEFAULT = 5.0f;
  public final float MG_CONC_ALPHA_DEFAULT = 4.0f;
  public final float MG_CONC_NASBA_DEFAULT = 12.0f;
  public final float MG_CONC_SCORPION_DEFAULT = 2.5f;
  public final float MG_CONC_INVITRO_DEFAULT = 2.0f;
  public final float MG_CONC_SYBRGREEN_DEFAULT = 3f;
  public final float MG_CONC_HRM_DEFAULT = 3f;
  public final float MG_CONC_FRET_DEFAULT = 3f;
  public final float MG_CONC_DEFAULT = 1.5f;
  public final float MG_CONC_LR = 0.0f;
  public final float MG_CONC_UR = 100.0f;
  public final float DNTP_CONC_DEFAULT = 0.2f;
  public final float DNTP_CONC_LR = 0.1f;
  public final float DNTP_CONC_UR = 100.0f;
  public final float NUCLEIC_ACID_CONC_DEFAULT = 0.25f;
  public final float NUCLEIC_ACID_CONC_DEFAULT_LNA = 50.0f;
  public final float NUCLEIC_ACID_CONC_LR_LNA = 0.001f;
  public final float NUCLEIC_ACID_CONC_UR_LNA = 6000.0f;
  public final float NUCLEIC_ACID_CONC_DEFAULT_TAQ_FRET_BEACON = 250.0f;
  public final float NUCLEIC_ACID_CONC_LR_TAQ_FRET_BEACON_SYBR_SCORPION =
      0.1f;
  public final float NUCLEIC_ACID_CONC_LR_HRM = 0.1f;
  public final float NUCLEIC_ACID_CONC_UR_TAQ_FRET_BEACON_SYBR_SCORPION =
      10000.0f;
  public final float NUCLEIC_ACID_CONC_UR_HRM = 10000.0f;
  public final float NUCLEIC_ACID_CONC_DEFAULT_SYBRGREEN = 100f;
  public final float NUCLEIC_ACID_CONC_DEFAULT_HRM = 100f;
  public final float MG_CONC_TAQMAN_DEFAULT_LNA = 5.0f;
  public final float NUCLEIC_ACID_CONC_LR = 0.1f;
  public final float NUCLEIC_ACID_CONC_UR = 100.0f;
  public final float BEACON_TEMPERATURE_DEFAULT = 55.0f;
  public final float BEACON_TEMPERATURE_LR = 0.0f;
  public final float BEACON_TEMPERATURE_UR = 100.0f;
  public final float NASBA_BEACON_TEMPERATURE_DEFAULT = 41.0f;
  public final float SCORPION_TEMPERATURE_DEFAULT = 60.0f;
  public final float SCORPION_TEMPERATURE_LR = 0.0f;
  public final float SCORPION_TEMPERATURE_UR = 100.0f;

  /**
   * Each quantity has a Default, LR, UR and current field, and the current field starts from
   * Default. Field initializers run top to bottom before any constructor body, so Default must
   * stay declared above the field that copies it.
   */
  protected float itsTempratureDefault = TEMPRATURE_DEFAULT;
  protected float itsTempratureLR = TEMPRATURE_LR;
  protected float itsTempratureUR = TEMPRATUR_UR;
  protected float itsTemprature = itsTempratureDefault;

  /**
   * Each getRC* call replaces these lists with new ones, so a list returned earlier is not altered
   * by a later call.
   */
  private List itsRCHeadersList = new ArrayList();
  private List itsRCValuesList = new ArrayList();
  private List itsRCUnitsList = new ArrayList();
  /**
   * These unit labels are looked up through PrintBundle each time an instance is created; UM_UNIT
   * is a literal instead.
   */
  final String NM_UNIT = PrintBundle.getValue("NANOMOLES_LBL");
  final String MM_UNIT = PrintBundle.getValue("MMOLES_LBL");
  final String UM_UNIT = "uM";
  final String DC_UNIT = PrintBundle.getValue("C_DEGREE_LBL");

  /**
   * Flag for NASBA reaction conditions.
   */
  boolean isForNASBA = false;
  /**
   * Design code passed to the int constructor, or left at 0 by the boolean constructor; the getRC*
   * methods pick which rows to emit from it.
   */
  protected int itsRCondFor;

  // Target Probe Conditions
  // Primer
  public final float PRIMER_CONC_DEFAULT = 250.0f;
  public final float PRIMER_CONC_LR = 0.1f;
  public final float PRIMER_CONC_UR = 10000.0f;

  //Probe
  public final float PROBE_CONC_DEFAULT = 100.0f;
  public final float PROBE_CONC_LR = 0.1f;
  public final float PROBE_CONC_UR = 10000.0f;

  //LNA
  public final float PRIMER_CONC_DEFAULT_LNA = 200.0f;
  public final float PRIMER_CONC_LR_LNA = 0.1f;
  public final float PRIMER_CONC_UR_LNA = 10000.0f;

  public final float PROBE_CONC_DEFAULT_LNA = 100.0f;
  public final float PROBE_CONC_LR_LNA = 0.1f;
  public final float PROBE_CONC_UR_LNA = 10000.0f;

  protected float itsMonovalentConcDefault = MONOVALENT_CONC_DEFAULT;
  protected float itsMonovalentConcLR = MONOVALENT_CONC_LR;
  protected float itsMonovalentConcUR = MONOVALENT_CONC_UR;
  protected float itsMonovalentConc = itsMonovalentConcDefault;

  // NASBA beacon defaults
  private float itsNASBABeaconTempDefault = NASBA_BEACON_TEMPERATURE_DEFAULT;
  /**
   * Held apart from the design-dependent fields, so the getNASBA* getters return 100, 12 and 41
   * whatever design code was given.
   */
  private float itsNASBAMonovalentConcDefault = NASBA_MONOVALENT_CONC_DEFAULT;
  private float itsNASBAMgConcDefault = MG_CONC_NASBA_DEFAULT;

  protected float itsMgConcDefault = MG_CONC_DEFAULT;
  protected float itsMgConcLR = MG_CONC_LR;
  protected float itsMgConcUR = MG_CONC_UR;
  protected float itsMgConc = itsMgConcDefault;

  protected float itsDNTPConcDefault = DNTP_CONC_DEFAULT;
  protected float itsDNTPConcLR = DNTP_CONC_LR;
  protected float itsDNTPConcUR = DNTP_CONC_UR;
  protected float itsDNTPConc = itsDNTPConcDefault;

  protected float itsNucleicAcidConcDefault = NUCLEIC_ACID_CONC_DEFAULT;
  protected float itsNucleicAcidConcLR = NUCLEIC_ACID_CONC_LR;
  protected float itsNucleicAcidConcUR = NUCLEIC_ACID_CONC_UR;
  protected float itsNucleicAcidConc = itsNucleicAcidConcDefault;

  protected float itsBeaconTempDefault = BEACON_TEMPERATURE_DEFAULT;
  protected float itsBeaconTempLR = BEACON_TEMPERATURE_LR;
  protected float itsBeaconTempUR = BEACON_TEMPERATURE_UR;
  protected float itsBeaconTemp = itsBeaconTempDefault;

//Primer
  protected float itsPrimerConcDefault = PRIMER_CONC_DEFAULT;
  protected float itsPrimerConcLR = PRIMER_CONC_LR;
  protected float itsPrimerConcUR = PRIMER_CONC_UR;
  protected float itsPrimerConc = itsPrimerConcDefault;

  //Probe
  protected float itsProbeConcDefault = PROBE_CONC_DEFAULT;
  protected float itsProbeConcLR = PROBE_CONC_LR;
  protected float itsProbeConcUR = PROBE_CONC_UR;
  protected float itsProbeConc = itsProbeConcDefault;
//lNA
  protected float itsPrimerConcDefaultLNA = PRIMER_CONC_DEFAULT_LNA;
  protected float itsPrimerConcLRLNA = PRIMER_CONC_LR_LNA;
  protected float itsPrimerConcURLNA = PRIMER_CONC_UR_LNA;
  protected float itsPrimerConcLNA = itsPrimerConcDefaultLNA;
  //Probe
  protected float itsProbeConcDefaultLNA = PROBE_CONC_DEFAULT_LNA;
  protected float itsProbeConcLRLNA = PROBE_CONC_LR_LNA;
  protected float itsProbeConcURLNA = PROBE_CONC_UR_LNA;
  protected float itsProbeConcLNA = itsProbeConcDefaultLNA;

    public void setTemperature(float temperature) {
    // Stored as given, with no comparison against getTemperatureLR or getTemperatureUR.
    itsTemprature = temperature;
  }

  public float getTemperature() {
    return itsTemprature;
  }

  /**
   * Returns 25 for every design code except 4, where the constructor sets the default to 50.
   */
  public float getTemperatureDefault() { return itsTempratureDefault; }
  public float getTemperatureLR() { return itsTempratureLR; }
  public float getTemperatureUR() { return itsTempratureUR; }


  /**
   * Method to set Monovalent Conc.
   * @param concentration float
   */
  public void setMonovalentConc(float concentration) {
    // Stored as given, with no comparison against the LR and UR values. getSaltEquiv reads this
    // value, so changing it also changes the Na+ row and compareTo.
    itsMonovalentConc = concentration;
  }

  /**
   * Method to get concentartion of Monovalent.
   * @return float
   */
  public float getMonovalentConc() {
    return itsMonovalentConc;
  }

  /**
   * Method to get default concentartion of Monovalent.
   * @return float
   */
  public float getMonovalentConcDefault() {
    return itsMonovalentConcDefault;
  }

  public float getMonovalentConcLR() {
      return itsMonovalentConcLR;
    }

  public float getMonovalentConcUR() {
      return itsMonovalentConcUR;
    }


  /**
   * Returns the NASBA-specific field, not itsMonovalentConcDefault, so the result is the same for
   * every design code.
   */
  public float getNASBAMonovalentConcDefault() {
    return itsNASBAMonovalentConcDefault;
  }

  public float getNASBAMgConcDefault() {
    return itsNASBAMgConcDefault;
  }

  public float getNASBABeaconTempDefault() {
    return itsNASBABeaconTempDefault;
  }

  /**
   * Method to set Mg Conc.
   * @param concentration float
   */
  public void setMgConc(float concentration) {
    // Stored as given. A value below the dNTP concentration makes getSaltEquivForScorpion take the
    // square root of a negative number.
    itsMgConc = concentration;
  }

  /**
   * Method to get concentartion of Mg.
   * @return float
   */
  public float getMgConc() {
    return itsMgConc;
  }

  /**
   * Method to get default concentartion of Mg.
   * @return float
   */
  public float getMgConcDefault() {
    return itsMgConcDefault;
  }

  public float getMgConcLR() {
    return itsMgConcLR;
  }
  public float getMgConcUR() {
    return itsMgConcUR;
  }


  /**
   * Method to set dNTP Conc.
   * @param concentration float
   */
  public void setDNTPConc(float concentration) {
    // Stored as given. For design 13, setting 0 removes the dNTP row from all three getRC* lists
    // and switches the salt row to getSaltEquiv.
    itsDNTPConc = concentration;
  }

  /**
   * Method to get dNTP Conc.
   * @return float
   */
  public float getDNTPConc() {
    return itsDNTPConc;
  }
  public float getDNTPConcDefault() {
      return itsDNTPConcDefault;
    }

  public float getDNTPConcLR() {
      return itsDNTPConcLR;
    }
  public float getDNTPConcUR() {
      return itsDNTPConcUR;
    }


  /**
   * Method to set Nucleic Acid Conc.
   * @param concentration float
   */
  public void setNucleicAcidConc(float concentration) {
    // Reported by getRCValues for every design except 3 and 11, which report primer and probe
    // instead.
    itsNucleicAcidConc = concentration;
  }

  /**
   * Method to get Nucleic Acid Conc.
   * @return float
   */
  public float getNucleicAcidConc() {
    return itsNucleicAcidConc;
  }
  public float getNucleicAcidConcDefault() {
    return itsNucleicAcidConcDefault;
  }
  public float getNucleicAcidConcLR() {
      return itsNucleicAcidConcLR;
    }
  public float getNucleicAcidConcUR() {
      return itsNucleicAcidConcUR;
    }


  /**
   * Method to get the salt equivalent.
   * @return float
   */
  public float getSaltEquiv() {
     // Monovalent and Mg are reported in mM by getRCUnits and scaled by 0.001 to molar here; Mg
     // enters through 4·sqrt. With the initial values (50 and 1.5): 0.05 + 4·sqrt(0.0015) ≈ 0.05 +
     // 0.1549 ≈ 0.2049.
     return 0.001f * getMonovalentConc() +
                        4.0f * (float) Math.sqrt(0.001f * getMgConc());
  }

  /**
   * Method to get the salt equivalent.
   * @return float
   */
  public float getSaltEquivForScorpion() {
    // Subtracts dNTP from Mg before the square root and uses 3.8 as the factor. For design 13
    // values (monovalent 50, Mg 2.5, dNTP 0.2): 0.05 + 3.8·sqrt(0.0023) ≈ 0.05 + 0.1822 ≈ 0.2322.
    // When dNTP exceeds Mg, Math.sqrt returns NaN and the whole result is NaN.
    return 0.001f * getMonovalentConc() +
                        3.8f * (float) Math.sqrt(0.001f * getMgConc() - 0.001f * getDNTPConc()); // accounts for dNTPs chelating Magnesium
    }

  public float getSaltEquivForScorpionDefault() {
    // Same formula as getSaltEquivForScorpion but reads the Default fields, so later setter calls
    // on current values do not affect it; for design 13 it gives about 0.2322.
    return 0.001f * itsMonovalentConcDefault +
                        3.8f * (float) Math.sqrt(0.001f * itsMgConcDefault - 0.001f * itsDNTPConcDefault);
  }

  /**
   * Method to get the salt equivalent.
   * @return float
   */
  public float getSaltEquivDefault() {
    // Uses Default fields only. For design 2 (monovalent 100, Mg 3): 0.1 + 4·sqrt(0.003) ≈ 0.1 +
    // 0.2191 ≈ 0.3191.
    return 0.001f * itsMonovalentConcDefault +
                    4.0f * (float) Math.sqrt(0.001f * itsMgConcDefault);
  }
 /**
  * Method to get the salt equivalent for NASBA.
  * @return float
  */
 public float getSaltEquivDefaultForNASBA() {
   // The literals equal 0.001 times NASBA_MONOVALENT_CONC_DEFAULT (100) and MG_CONC_NASBA_DEFAULT
   // (12), giving 0.1 + 4·sqrt(0.012) ≈ 0.1 + 0.4382 ≈ 0.5382. Changing those constants does not
   // change this result.
   return 0.1f +
                   4.0f * (float) Math.sqrt(0.012f);
 }


  /**
   * Method to set the beacon temperature
   * @param temp float
   */
  public void setBeaconTemperature(float temp) {
    // Reported only for designs 2 and 13, where getRCHeaders labels it beacon or scorpion
    // temperature.
    itsBeaconTemp = temp;
  }

  /**
   * Method to get the beacon temperature
   * @return float
   */
  public float getBeaconTemperature() {
    return itsBeaconTemp;
  }
  public float getBeaconTempDefault() {
    return itsBeaconTempDefault;
  }

  public float getBeaconTempLR() {
    return itsBeaconTempLR;
  }

  public float getBeaconTempUR() {
    return itsBeaconTempUR;
  }

  /**
   * Method to set primer  conc
   * @param conc float primer concentration[nM]'
   */
  public void setPrimerConc(float conc) {
    // Reported in getRCValues only for design 3; design 11 reports the LNA primer field instead.
    itsPrimerConc = conc;
  }
  /**
   * Method to get primer  conc
   * @return float primer concentration[nM]
   */
  public float getPrimerConc() {
    return itsPrimerConc;
  }
  /**
   * Method to set primer  conc default
   * @param concentration float
   */
  public void setPrimerConcDefault(float concentration) {
    // Changes only the default; the current primer concentration keeps its value.
    itsPrimerConcDefault = concentration;
  }
  /**
   * Method to get primer  conc default
   * @return float primer concentration default [nM]
   */
  public float getPrimerConcDefault() {
    return itsPrimerConcDefault;
  }
  /**
   * Method to set primer conc LR
   * @param conc float
   */
  public void setPrimerConcLR(float conc) {
    itsPrimerConcLR = conc;
  }
  /**
   * Method to get primer conc LR
   * @return float primer concentration LR[nM]
   */
  public float getPrimerConcLR() {
    return itsPrimerConcLR;
  }

/**
 * Method to get primer conc UR
 * @return float primer concentration UR[nM]
 */
public float getPrimerConcUR() {
  return itsPrimerConcUR;
}
  /**
   * Method to set primer conc UR
   * @param concentration float
   */
  public void setPrimerConcUR(float concentration)
  {
      // Stored as given, with no check against the current value or LR.
      itsPrimerConcUR=concentration;
  }
  /**
   * Method to set probe concentration
   * @param conc float proble concentration[nM]
   */
  public void setProbeConc(float conc) {
    // Reported in getRCValues only for design 3.
    itsProbeConc = conc;
  }
  /**
   * Method to get probe concentration
   * @return float probe concentration [nM]
   */
  public float getProbeConc() {
    return itsProbeConc;
  }
  /**
   * Method to set probe concentration default
   * @param concentration float
   */
  public void setProbeConcDefault(float concentration) {
    itsProbeConcDefault = concentration;
  }
  /**
   * Method to get probe concentration default
   * @return float probe concentration default [nM]
   */
  public float getProbeConcDefault() {
    return itsProbeConcDefault;
  }
  /**
   * Method to set probe concenktration LR
   * @param concentration float
   */
  public void setProbeConcLR(float concentration) {
    itsProbeConcLR = concentration;
  }
  /**
   * Method to get probe concentration LR
   * @return float probe concentration LR [nM]
   */
  public float getProbeConcLR() {
    return itsProbeConcLR;
  }
   /**
   * Method to set probe concenktration UR
   * @param concentration float
   */

  public void setProbeConcUR(float concentration)
  {
      itsProbeConcUR=concentration;
  }
    /**
   * Method to get probe concentration UR
   * @return float probe concentration UR [nM]
   */
 public float getProbeConcUR()
 {
     return itsProbeConcUR;
 }

 /**
  * Method to set Primer concentration for LNA
  * @param concentration
  */
 public void setPrimerConcLNA(float concentration) {
   // Reported in getRCValues only for design 11, with units given as micromoles by getRCUnits.
   itsPrimerConcLNA = concentration;
 }
 /**
  * Method to get Primer concentration for LNA
  */

 public float getPrimerConcLNA() {
   return itsPrimerConcLNA;
 }
 /**
  * Method to set Primer concentration default for LNA
  * @param concentration
  */
 public void setPrimerConcDefaultLNA(float concentration) {
   itsPrimerConcDefaultLNA = concentration;
 }

 public float getPrimerConcDefaultLNA() {
   return itsPrimerConcDefaultLNA;
 }

 public void setPrimerConcLRLNA(float conc) {
   itsPrimerConcLRLNA = conc;
 }
 public float getPrimerConcLRLNA() {
   return itsPrimerConcLRLNA;
 }

 public void setPrimerConcURLNA(float conc) {
   itsPrimerConcURLNA = conc;
 }
 public float getPrimerConcURLNA() {
   return itsPrimerConcURLNA;
 }

 /**
  * Method to set Probe concentration for LNA
  * @param concentration
  */
 public void setProbeConcLNA(float concentration) {
   // Reported in getRCValues only for design 11, as the second row.
   itsProbeConcLNA = concentration;
 }
 /**
  * Method to get Probe concentration for LNA
  */

 public float getProbeConcLNA() {
   return itsProbeConcLNA;
 }
 /**
  * Method to set Probe concentration default for LNA
  * @param concentration
  */
 public void setProbeConcDefaultLNA(float concentration) {
   itsProbeConcDefaultLNA = concentration;
 }

 public float getProbeConcDefaultLNA() {
   return itsProbeConcDefaultLNA;
 }

 public void setProbeConcLRLNA(float conc) {
   itsProbeConcLRLNA = conc;
 }
 public float getProbeConcLRLNA() {
   return itsProbeConcLRLNA;
 }

 public void setProbeConcURLNA(float conc) {
   itsProbeConcURLNA = conc;
 }
 public float getProbeConcURLNA() {
   return itsProbeConcURLNA;
 }

 /**
  * Constructor which will set defaults based on Design
  * @param design
  */
 public ReactionConditions(int design) {
   // Stored before the switch so the getRC* methods can later rebuild report rows for the same
   // design.
   itsRCondFor = design;
   switch (design) {
     // Each case first sets a Default and then copies it into the current field, so the two start
     // equal. Design 2 uses Mg 3, nucleic acid 250 with range 0.1–10000, and monovalent 100.
     case 2: { // beacon
       itsMgConcDefault = MG_CONC_BEACON_DEFAULT;
       itsMgConc = itsMgConcDefault;
       itsNucleicAcidConcDefault = NUCLEIC_ACID_CONC_DEFAULT_TAQ_FRET_BEACON;
       itsNucleicAcidConc = itsNucleicAcidConcDefault;
       itsNucleicAcidConcLR =
           NUCLEIC_ACID_CONC_LR_TAQ_FRET_BEACON_SYBR_SCORPION;
       itsNucleicAcidConcUR =
           NUCLEIC_ACID_CONC_UR_TAQ_FRET_BEACON_SYBR_SCORPION;
       itsMonovalentConcDefault =
           MONOVALENT_CONC_DEFAULT_SYBR_BEACON_TAQMAN;
       itsMonovalentConc = itsMonovalentConcDefault;
       break;
     }
     // Mg 12, monovalent 100 and beacon temperature 41: the same values
     // getSaltEquivDefaultForNASBA writes as literals.
     case 10: { // NASBA
       itsMgConcDefault = MG_CONC_NASBA_DEFAULT;
       itsMgConc = itsMgConcDefault;
       itsMonovalentConcDefault = NASBA_MONOVALENT_CONC_DEFAULT;
       itsMonovalentConc = itsMonovalentConcDefault;
       itsBeaconTempDefault = NASBA_BEACON_TEMPERATURE_DEFAULT;
       itsBeaconTemp = itsBeaconTempDefault;
       break;
     }
     // Mg 5, monovalent 100, nucleic acid 250 with range 0.1–10000.
     case 3: { // TaqMan
       itsMgConcDefault = MG_CONC_TAQMAN_DEFAULT;
       itsMgConc = itsMgConcDefault;
       itsMonovalentConcDefault =
           MONOVALENT_CONC_DEFAULT_SYBR_BEACON_TAQMAN;
       itsMonovalentConc = itsMonovalentConcDefault;
       itsNucleicAcidConcDefault = NUCLEIC_ACID_CONC_DEFAULT_TAQ_FRET_BEACON;
       itsNucleicAcidConc = itsNucleicAcidConcDefault;
       itsNucleicAcidConcLR =
           NUCLEIC_ACID_CONC_LR_TAQ_FRET_BEACON_SYBR_SCORPION;
       itsNucleicAcidConcUR =
           NUCLEIC_ACID_CONC_UR_TAQ_FRET_BEACON_SYBR_SCORPION;
       // Literals equal PRIMER_CONC_DEFAULT and PROBE_CONC_DEFAULT, so primer and probe keep their
       // initializer values.
       itsPrimerConcDefault = 250.0f;
       itsPrimerConc = itsPrimerConcDefault;
       itsProbeConcDefault = 100.0f;
       itsProbeConc = itsProbeConcDefault;
       break;
     }
     // Only Mg changes, to 5; every other field keeps its initializer value.
     case 12:
     { itsMgConcDefault=MG_CONC_TAQMAN_DEFAULT;
       itsMgConc=itsMgConcDefault;

      break;
     }
     case 13: { // scorpion
       // Mg 2.5 and beacon temperature 60. Nucleic acid keeps 0.25 but gets range 0.1–10000. dNTP
       // stays 0.2, which is nonzero, so the getRC* lists include the dNTP row.
       itsMgConcDefault = MG_CONC_SCORPION_DEFAULT;
       itsMgConc = itsMgConcDefault;
       itsBeaconTempDefault = SCORPION_TEMPERATURE_DEFAULT;
       itsBeaconTemp = itsBeaconTempDefault;
       itsNucleicAcidConcDefault =
           NUCLEIC_ACID_CONC_DEFAULT;
       itsNucleicAcidConc = itsNucleicAcidConcDefault;
       itsNucleicAcidConcLR =
           NUCLEIC_ACID_CONC_LR_TAQ_FRET_BEACON_SYBR_SCORPION;
       itsNucleicAcidConcUR =
           NUCLEIC_ACID_CONC_UR_TAQ_FRET_BEACON_SYBR_SCORPION;

       break;
     }
     case 9: {
       // Mg 3, monovalent 100, nucleic acid 100 with range 0.1–10000.
       itsMgConcDefault = MG_CONC_HRM_DEFAULT;
       itsMgConc = itsMgConcDefault;
       itsMonovalentConcDefault = MONOVALENT_CONC_DEFAULT_HRM;
       itsMonovalentConc = itsMonovalentConcDefault;
       itsNucleicAcidConcDefault = NUCLEIC_ACID_CONC_DEFAULT_HRM;
       itsNucleicAcidConc = itsNucleicAcidConcDefault;
       itsNucleicAcidConcLR = NUCLEIC_ACID_CONC_LR_HRM;
       itsNucleicAcidConcUR = NUCLEIC_ACID_CONC_UR_HRM;

       break;

     }

     // Codes 5 and 7 share this branch and set only Mg, to 2.
     case 5:
     case 7: {
       itsMgConcDefault = MG_CONC_INVITRO_DEFAULT;
       itsMgConc = itsMgConcDefault;
       break;
     }


     case 11: { // LNA
       // Nucleic acid 50 with range 0.001–6000, monovalent 100, Mg 5. The LNA primer and probe
       // fields are set to 200 and 100, which are also their initializer values.
       itsNucleicAcidConcDefault = NUCLEIC_ACID_CONC_DEFAULT_LNA;
       itsNucleicAcidConc = itsNucleicAcidConcDefault;
       itsMonovalentConcDefault =
           MONOVALENT_CONC_DEFAULT_LNA;
       itsMonovalentConc = itsMonovalentConcDefault;
       itsMgConcDefault = MG_CONC_TAQMAN_DEFAULT_LNA;
       itsNucleicAcidConcLR = NUCLEIC_ACID_CONC_LR_LNA;
       itsNucleicAcidConcUR = NUCLEIC_ACID_CONC_UR_LNA;
       itsMgConcDefault = MG_CONC_TAQMAN_DEFAULT_LNA;
       itsMgConc = itsMgConcDefault;
       itsPrimerConcDefaultLNA = PRIMER_CONC_DEFAULT_LNA;
       itsPrimerConcLNA = itsPrimerConcDefaultLNA;
       itsProbeConcDefaultLNA = PROBE_CONC_DEFAULT_LNA;
       itsProbeConcLNA = itsProbeConcDefaultLNA;

       break;
     }
     case 4: { // alpha screen
       // The only branch that changes the temperature default, setting it to 50 instead of 25.
       itsTempratureDefault = TEMPRATURE_ALPHA_DEFAULT;
       itsTemprature = itsTempratureDefault;
       itsMgConcDefault = MG_CONC_ALPHA_DEFAULT;
       itsMgConc = itsMgConcDefault;
       break;
     }
     case 14:
     { itsMgConcDefault=MG_CONC_SYBRGREEN_DEFAULT;
       itsMgConc=itsMgConcDefault;
       itsMonovalentConcDefault=MONOVALENT_CONC_DEFAULT_HRM;
       itsMonovalentConc=itsMonovalentConcDefault;
       itsNucleicAcidConcDefault=NUCLEIC_ACID_CONC_DEFAULT_SYBRGREEN;
       itsNucleicAcidConc=itsNucleicAcidConcDefault;
       itsNucleicAcidConcLR=NUCLEIC_ACID_CONC_LR_HRM;
       itsNucleicAcidConcUR=NUCLEIC_ACID_CONC_UR_HRM;
       break;
     }

     case 8:
     { itsMgConcDefault=MG_CONC_FRET_DEFAULT;
       itsMgConc=itsMgConcDefault;
       itsNucleicAcidConcDefault=NUCLEIC_ACID_CONC_DEFAULT_TAQ_FRET_BEACON;
       itsNucleicAcidConc=itsNucleicAcidConcDefault;
       itsNucleicAcidConcLR=NUCLEIC_ACID_CONC_LR_TAQ_FRET_BEACON_SYBR_SCORPION;
       itsNucleicAcidConcUR=NUCLEIC_ACID_CONC_UR_TAQ_FRET_BEACON_SYBR_SCORPION;
       break;

   }
     // Any other code, 0 included, keeps the initializer values: temperature 25, monovalent 50, Mg
     // 1.5, dNTP 0.2, nucleic acid 0.25 with range 0.1–100.
     default:
       break;
 }
 }

  /**
   * Reassigns primer, probe and LNA primer and probe fields to the same constants their
   * initializers already used. itsRCondFor stays 0, so this object reports and behaves like
   * ReactionConditions(0).
   */
  public ReactionConditions(boolean canNormal) {


    itsPrimerConcDefault = PRIMER_CONC_DEFAULT;
    itsPrimerConc = itsPrimerConcDefault;
    itsPrimerConcLR = PRIMER_CONC_LR;
    itsPrimerConcUR = PRIMER_CONC_UR;

    //Probe
    itsProbeConcDefault = PROBE_CONC_DEFAULT;
    itsProbeConc = itsProbeConcDefault;
    itsProbeConcLR = PROBE_CONC_LR;
    itsProbeConcUR = PROBE_CONC_UR;
    //LNA
    itsPrimerConcDefaultLNA = PRIMER_CONC_DEFAULT_LNA;
    itsPrimerConcLNA = itsPrimerConcDefaultLNA;
    itsPrimerConcLRLNA = PRIMER_CONC_LR_LNA;
    itsPrimerConcURLNA = PRIMER_CONC_UR_LNA;
    //Probe
    itsProbeConcDefaultLNA = PROBE_CONC_DEFAULT_LNA;
    itsProbeConcLNA = itsProbeConcDefaultLNA;
    itsProbeConcLRLNA = PROBE_CONC_LR_LNA;
    itsProbeConcURLNA = PROBE_CONC_UR_LNA;

  }


  /**
   * string that contains the values of the private members. mainly used for debugging
   *
   * @return String all the values of the private members.
   */
  public String toString() {
    // Lists the current values one per line, ending without a trailing newline after the LNA probe
    // value.
    String s = "";

    s += "Temprature " + itsTemprature;
    s += "\n";
    s += "Monovalent Conc. " + itsMonovalentConc;
    s += "\n";
    s += "Mg Conc. " + itsMgConc;
    s += "\n";
    s += "Nucleic Acid Conc. " + itsNucleicAcidConc;

    s += "\n";
    s += "Beacon Temp. " + itsBeaconTemp;
    s += "\n";
    s += "Primer Conc. " + itsPrimerConc;
    s += "\n";
    s += "Probe Conc. " + itsProbeConc;
    s += "\n";

    s += "Primer Conc. LNA " + itsPrimerConcLNA;
    s += "\n";
    s += "Probe Conc. LNA " + itsProbeConcLNA;

    return s;
  }

  /**
   * GetterFunction to geht Reaction Conditions Headers.
   * @return List
   */

  public List getRCHeaders() {
    // The first rows depend on the design: code 9 gets one primer-concentration label, codes 3 and
    // 11 get primer and probe labels, and all others get a nucleic-acid label.
    itsRCHeadersList= new ArrayList();
    if (itsRCondFor == 9) {
      itsRCHeadersList.add(PrintBundle.getValue("PRIMER_CONC_LBL"));
    }
    else if (itsRCondFor != 3 &&
             itsRCondFor != 11) {
      itsRCHeadersList.add(PrintBundle.getValue("NUCLEICACID_LBL"));
    }
    else {
      itsRCHeadersList.add(PrintBundle.getValue("PRIMER_CONC_LBL"));
      itsRCHeadersList.add(PrintBundle.getValue("PROBE_CONC_LBL"));
    }
    //Monovalent IOn
    itsRCHeadersList.add(PrintBundle.getValue("MONOVALENTION_LBL"));
    //FreeMG
    itsRCHeadersList.add(PrintBundle.getValue("FREEMG_LBL"));
//    add a dNTP conc only when Scorpions are in use
    if (itsRCondFor == 13 &&
        this.getDNTPConc()!=0.0F ) {
             // The test here (design 13 and nonzero dNTP) is repeated in getRCValues and
             // getRCUnits. If the three tests drift apart, labels, values and units no longer line
             // up by index.
             itsRCHeadersList.add(PrintBundle.getValue("DNTP_LBL"));
      }
//Temprature
    itsRCHeadersList.add(PrintBundle.getValue("FREEENERGYTEMP_LBL"));
//    Beacon  or scorpion temperature
    if (itsRCondFor == 13) {
      // Design 13 labels the extra temperature as scorpion and design 2 as beacon; getRCValues
      // adds itsBeaconTemp for both.
      itsRCHeadersList.add(PrintBundle.getValue(
          "SCORPION_FREEENERGYTEMP_LBL"));
    }
    else if (itsRCondFor == 2) {
      itsRCHeadersList.add(PrintBundle.getValue("BEACON_FREEENERGYTEMP_LBL"));
    }

   // salt equivalent as Na+ conc.
   itsRCHeadersList.add("Na[+] Conc.");

    // Design 2 yields six entries: nucleic acid, monovalent, free Mg, temperature, beacon
    // temperature and Na+. Design 13 with dNTP 0.2 yields seven.
    return itsRCHeadersList;
  }

  /**
   * Getterfunction to get Reaction Conditions Values
   * @return List
   */

  public List getRCValues() {
    // Each value is formatted through GeneralUtility.formatFloat; the order of the adds mirrors
    // getRCHeaders.
    itsRCValuesList = new ArrayList();
    if (itsRCondFor == 11) {
      itsRCValuesList.add(GeneralUtility.formatFloat(new Float(
          itsPrimerConcLNA).floatValue()));
      itsRCValuesList.add(GeneralUtility.formatFloat(new Float(
          itsProbeConcLNA).floatValue()));
    }
    else if (itsRCondFor == 3 ) {
      itsRCValuesList.add(GeneralUtility.
                          formatFloat(new Float(itsPrimerConc).floatValue()));
      itsRCValuesList.add(GeneralUtility.
                          formatFloat(new Float(itsProbeConc).floatValue()));
    }
    else {
      // Design 9 also lands here, so its first value is itsNucleicAcidConc.
      itsRCValuesList.add(GeneralUtility.formatFloat(new Float(
          itsNucleicAcidConc).floatValue()));
    }
    itsRCValuesList.add(GeneralUtility.formatFloat(new Float(itsMonovalentConc).
                                                   floatValue()));
    itsRCValuesList.add(GeneralUtility.formatFloat(new Float(itsMgConc).
                                                   floatValue()));
    if (itsRCondFor == 13 &&
        this.getDNTPConc()!=0.0F) {
           itsRCValuesList.add(GeneralUtility.formatFloat(new Float(itsDNTPConc).
                                                            floatValue()));
    }
    // Current temperature, matching the FREEENERGYTEMP_LBL header that every design gets.
    itsRCValuesList.add(GeneralUtility.formatFloat(new Float(itsTemprature).floatValue()));
    if (itsRCondFor == 2 ||
        itsRCondFor == 13) {
      itsRCValuesList.add(GeneralUtility.
                          formatFloat(new Float(itsBeaconTemp).floatValue()));
    }
    // Built with the default locale, so separators follow that locale. Grouping is on and at most
    // two fraction digits are kept.
    DecimalFormat df = new DecimalFormat();
    df.setMaximumFractionDigits(2);
    String saltEqStr = "";
// apply dNTP correction for scorpions whenever dntp conc != 0
    if (itsRCondFor == 13 &&
        this.getDNTPConc()!=0.0F) {

      // The factor 1000 turns the molar salt figure into mM to match the unit row. With design 13
      // values, 0.2322 becomes about "232.24".
      saltEqStr = df.format(1000 * this.getSaltEquivForScorpion());
    }
    else {
      // Initial values give 1000 · 0.2049 ≈ 204.92, formatted as "204.92".
      saltEqStr = df.format(1000 * this.getSaltEquiv());
    }
    itsRCValuesList.add(saltEqStr);
    return itsRCValuesList;
  }

  /**
   * Method to get Reaction Conditions units.
   * @return List
   */
  public List getRCUnits() {
    // The first rows are two micromole units for design 11, two nanomole units for design 3, and
    // one nanomole unit otherwise, matching the concentration rows in getRCValues.
    itsRCUnitsList = new ArrayList();
    if (itsRCondFor == 11) {
      itsRCUnitsList.add(PrintBundle.getValue("MICROMOLES_LBL"));
      itsRCUnitsList.add(PrintBundle.getValue("MICROMOLES_LBL"));
    }
    else {
      itsRCUnitsList.add(PrintBundle.getValue("NANOMOLES_LBL"));
      if (itsRCondFor == 3) {
        itsRCUnitsList.add(PrintBundle.getValue("NANOMOLES_LBL"));
      }
    }
    itsRCUnitsList.add(PrintBundle.getValue("MMOLES_LBL"));
    itsRCUnitsList.add(PrintBundle.getValue("MMOLES_LBL"));
    if (itsRCondFor == 13 &&
        this.getDNTPConc()!=0.0F) {
             itsRCUnitsList.add(PrintBundle.getValue("MMOLES_LBL"));
    }
    itsRCUnitsList.add(PrintBundle.getValue("C_DEGREE_LBL"));
    if (itsRCondFor == 2 ||
        itsRCondFor == 13) {
      itsRCUnitsList.add(PrintBundle.getValue("C_DEGREE_LBL"));
    }
    // Unit for the Na+ salt row, which is already scaled to mM in getRCValues.
    itsRCUnitsList.add(PrintBundle.getValue("MMOLES_LBL"));
    return itsRCUnitsList;
  }

  /**
   * Method to compare different ReactionConditions. If everything matches return 0, Otherwise return -1
   * @param object Object
   * @return int
   */
  public int compareTo(Object object) {
    // instanceof is false for null, so a null argument also returns -1.
    if (!
        (object
         instanceof ReactionConditions))
      return -1;
    ReactionConditions reactCnd = (ReactionConditions) object;
    // Exact float equality on Mg, nucleic acid, salt equivalent and temperature. Monovalent
    // differences show up through getSaltEquiv. Primer, probe, beacon temperature, dNTP and design
    // code are not compared, and a NaN in any compared value makes the result -1.
    if (reactCnd.getMgConc() ==
        this.getMgConc() &&
        reactCnd.getNucleicAcidConc
        () ==
        this.getNucleicAcidConc() &&
        reactCnd.getSaltEquiv() ==
        this.
        getSaltEquiv() &&
        reactCnd.getTemperature
        () ==
        this.
        getTemperature()) {
      return 0;
    }
    else {
      // The method never returns a positive value; only 0 and -1 are possible.
      return -1;
    }
  }


}
