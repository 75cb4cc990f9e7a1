/*
 * Converts a 1-based well number into a plate, row letter and column using the plate, row and
 * column limits from WellPlateInfo; getErrorLabel only passes that object's label through.
 */
package com.braderen.common.general.utility;

import com.braderen.common.general.data.WellCoordinate;
import com.braderen.common.general.data.WellPlateInfo;

public class WellPositioner {
  
  public static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private WellPlateInfo plateInfo = null;
  
  public WellPositioner(WellPlateInfo plateInfo){
    this.plateInfo = plateInfo;
  }
  /*
   * Takes input as well Position and Returns a well coordinate
   */
  public WellCoordinate getWellPosition(int wellNo){
    int plateIdLimit = plateInfo.getPlateIdLimit();
    int colNoLimit = plateInfo.getColNoLimit();
    int rowNoLimit = plateInfo.getRowNoLimit();
    // With limits of 96 per plate, 12 columns and 8 rows, well 13 gives plate 1, row B, column 1,
    // and well 96 gives plate 1, row H, column 12. Each exact multiple steps back one plate or
    // row, so well 0 gives plate 0, row H, column 12.
    int plateId = wellNo/plateIdLimit;
    int rowNo = wellNo/colNoLimit;
    int colNo = wellNo%colNoLimit;
    if(wellNo%plateIdLimit == 0) plateId--;
    plateId = plateId+1;
    if(wellNo%colNoLimit == 0) rowNo--;
    rowNo = rowNo+1;
    int shift = rowNo%rowNoLimit;
    if(shift == 0)
      shift = rowNoLimit;

    String rowAppender = LETTERS.charAt(shift-1) + "";
    if(colNo==0) colNo = colNoLimit;

    WellCoordinate well = new WellCoordinate();
    well.setPlateId(plateId+"");
    well.setRowLabel(rowAppender);
    well.setColumnNo(colNo+"");
    
    return well;
  }  
  
  public String getErrorLabel(){
    return plateInfo.getErrorLabel();
  }
  
  public static void main(String args[]){
    WellPositioner wellPos = new WellPositioner(new WellPlateInfo(96,12,8,"*"));
    for(int i=0;i<=10;i++){
      System.out.println(wellPos.getWellPosition(i));
    }
  }
}
