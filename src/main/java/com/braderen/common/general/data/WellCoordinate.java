package com.braderen.common.general.data;

/**
 * One well of a plate: plate id, row letter and column number.
 */
public class WellCoordinate {
  private String plateId = "";
  private String rowLabel = "";
  private String columnNo = "";

  public void setPlateId(String plateId){
    this.plateId = plateId;
  }

  public void setRowLabel(String rowLabel){
    this.rowLabel = rowLabel;
  }

  public void setColumnNo(String columnNo){
    this.columnNo = columnNo;
  }

  public String toString(){
    return plateId + ":" + rowLabel + columnNo;
  }
}
