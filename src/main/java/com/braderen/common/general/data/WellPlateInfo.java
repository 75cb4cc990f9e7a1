package com.braderen.common.general.data;

/**
 * Plate layout: wells per plate, columns, rows and the label for a well that cannot be placed.
 */
public class WellPlateInfo {
  private int plateIdLimit;
  private int colNoLimit;
  private int rowNoLimit;
  private String errorLabel;

  public WellPlateInfo(int plateIdLimit, int colNoLimit, int rowNoLimit, String errorLabel){
    this.plateIdLimit = plateIdLimit;
    this.colNoLimit = colNoLimit;
    this.rowNoLimit = rowNoLimit;
    this.errorLabel = errorLabel;
  }

  public int getPlateIdLimit(){
    return plateIdLimit;
  }

  public int getColNoLimit(){
    return colNoLimit;
  }

  public int getRowNoLimit(){
    return rowNoLimit;
  }

  public String getErrorLabel(){
    return errorLabel;
  }
}
