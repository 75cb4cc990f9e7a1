/*
 * Evaluates one user-supplied molecular beacon against the sequence, either inside the amplicon
 * between a primer pair or, when no pair exists, over the whole sequence. countCandidates builds a
 * search window and checks that the beacon core (the beacon with one stem length cut from each
 * end) lies in it on either strand. It then runs SnpProbeDesigner over that window and submits the
 * full beacon to BeaconResultReader for structure and melting temperature. The result becomes a
 * BeaconProbe that is scored and added to the inherited beacons list. The inherited state field is
 * shared: the helper checks only ever set it to 1, and countCandidates returns it as its status.
 */
package com.braderen.common.beacon.design;

import com.braderen.common.beacon.BeaconBundle;
import com.braderen.common.beacon.data.BeaconProbe;
import com.braderen.common.beacon.data.ManualBeaconParameters;
import com.braderen.common.general.GeneralBundle;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceConstants;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.exception.InvalidFileException;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.general.utility.MessageDialog;
import com.braderen.common.oligo.analysis.PrimerAnalyzer;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.probe.data.Probe;
import com.braderen.common.probe.design.SnpProbeDesigner;
import com.braderen.common.snp.data.Snp;
import com.braderen.oligoproject.app.AppContext;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ManualBeaconEvaluator extends BeaconDesigner{
	
	/**
	 * Supplies the beacon sequence, stem length, scoring limits and the e-mail and registration
	 * values sent with each structure request.
	 */
	private ManualBeaconParameters bcnParams;
	private int stemLength;
	private String beaconSeq;
	/**
	 * Set in the constructor when no primer pair is present; it selects the whole-sequence window,
	 * quarter-size progress steps and unscored results.
	 */
	private boolean primerFlag = false;
	/**
	 * Filled only on the "yes" branch of the compatibility dialog and read back through
	 * isSnpPositionValidList.
	 */
	private List compatibleBeacons = new ArrayList();


	public ManualBeaconEvaluator(String aSequence, Snp aSnp,
			SequenceData aSeqInfo, ManualBeaconParameters aBcnParams,
			ReactionConditions aReactParams, SearchOptions aRunSettings,
			PrimerPair aPair) {
		super(aSequence, aSnp, aSeqInfo, aBcnParams, aReactParams, aRunSettings, aPair, new DefaultEnergyModel());
		this.bcnParams = aBcnParams;
		this.beaconSeq = this.bcnParams.getBeaconSeq();
		this.stemLength = this.bcnParams.getStemLen();
		// primerPair is the inherited field, so this test sees whatever the super constructor
		// stored from aPair.
		if(primerPair==null)
			primerFlag = true;
	}

	@Override
	public int  countCandidates(){
		// The same step is applied here and again before the final return, so a full run advances
		// progress by half the total with primers or a quarter without; for example, a total of
		// 100 moves in two steps of 50 or two of 25.
		int lProgressUpdate = runSettings.getProgressTotal()/2;
		if(primerFlag == true)
		   lProgressUpdate  = runSettings.getProgressTotal()/4;
		
		resultStore.updateCurrentValue(lProgressUpdate);

		if(rawSequenceLength < 2*minLength2){
			// The length is appended to the bundle text, so a 30-base sequence gives "...too short
			// (30)."
			setAnnotation(BeaconBundle.getValue("BCN_ADD_ERR_SMLSEQ") + rawSequenceLength + ").");
			return state;
		}
		 
		int cursBegin = 0;
		int cursEnd = 0;

		if(primerFlag){
			cursBegin = 1;
			cursEnd = sequence.length();
		}
		else{
			// Positions are 1-based, as the substring below shows. With the sense primer at 10 of
			// length 20, a stem of 5 and antisense at 200 of length 20, the window runs from 41 to
			// 169.
			cursBegin = primerPair.getSensePrimer().getPosition() + primerPair.getSensePrimer().getLength()+ stemLength + 6;
			cursEnd = primerPair.getAntisensePrimer().getPosition() - (primerPair.getAntisensePrimer().getLength() + stemLength + 6) ;
		}
	    // A window that is empty or inverted only sets an annotation and falls through to the
	    // final progress update.
	    if(cursEnd <= cursBegin){
			setAnnotation(BeaconBundle.getValue("SMALL_MANUUAL_BEACON_AMPLICON"));
		}
		else{
			sequenceText = sequence.substring(cursBegin - 1, cursEnd);
            // Throws StringIndexOutOfBoundsException if twice the stem length exceeds the beacon
            // length. A 25-mer with stem 5 yields the 15 middle bases.
            String beacon = beaconSeq.substring(stemLength ,beaconSeq.length() - stemLength);
            // A nonzero result means the core was absent from the window on both strands, or was
            // an antisense match for product type 14. It can also mean state was already nonzero
            // before this call.
            int temp=isSnpPositionValid(beacon);
            if(temp!=0){
			String beaconTemplate =null;
			try{
				// fetchTemplate catches its own exceptions and returns "" on failure, so
				// containsBeacon then reports the core as absent.
				beaconTemplate =fetchTemplate(runSettings.getSiteIndex());
			}catch(Exception ex){
				ex.printStackTrace();
			}
             // Core not in the template at all: containsBeacon has set state to 1, and the user is
             // told why before the method returns.
             if(containsBeacon(beacon,beaconTemplate)==false)
             {
            	 if(sequenceText.indexOf(beacon) == -1
 						&& sequenceText.indexOf(GeneralUtility.reverseComplement(beacon)) == -1)
 					{
 						resultStore.setShowEndMsg(false);
 						resultStore.setDone();
 						String snpError = (BeaconBundle.getValue("BEACON_NOT_FOUND_IN_AMPL"));
 						if(primerFlag){
 							snpError = BeaconBundle.getValue("BEACON_NOT_FOUND");
 						}
 						MessageDialog.showDlg(snpError);
 					}
 					//to avoid NASBA (product type 14) beacon added in antisense
 					if(type == 14
 							&& sequenceText.indexOf(GeneralUtility.reverseComplement(beacon)) != -1){
 						state = 1;
 						resultStore.setShowEndMsg(false);
 						resultStore.setDone();
 						MessageDialog.showDlg(BeaconBundle.getValue("EVAL_ONLY_SENSE_BEACON_NASBA"));
 					}

 					return state;
            	 
             }
               // Core is in the template but not valid in the window. With primers, the user may
               // still see the beacon scored against them through designBeacons; without primers,
               // the method returns quietly.
               if(primerFlag == false)
               {
            	   String status =(BeaconBundle.getValue("BEACON_NOT_COMPATIABLE_IN_AMPL"));
            	  
                   int option=JOptionPane.showConfirmDialog(new JFrame(),status,
                           "Evaluate confirm",JOptionPane.YES_NO_OPTION);
                   if(option == JOptionPane.YES_OPTION)
                   {
                	   String beaconCore = getBeaconCore(beaconTemplate);
               		   // 0 means the core occurs as written in the template and 1 means it does
               		   // not, which decides how designBeacons positions the probe.
               		   int dgSense = getFirstDg(beaconTemplate);
               		   compatibleBeacons =designBeacons(dgSense,beaconCore);
               		   status =(BeaconBundle.getValue("BEACON_NOT_COMPATIBLE_STATUS_MSG"));
               		   setAnnotation(status);
               		   return state;
                   }
                   else
                  {
                	   resultStore.setDone();
               			return state;
                  }
            
               }
               return state;
        	   
             }
			SnpProbeDesigner beaconDesigner = new SnpProbeDesigner(sequence, snp,
					resultStore, bcnParams, reactionConditions, runSettings, beacon);
			beaconDesigner.setTemperature(reactionConditions.getBeaconTemperature());

			// State 0 means the designer produced a result, and firstResult supplies the reference
			// probe for positions and base penalty.
			state = beaconDesigner.redesignRange(cursBegin, cursEnd) ;
			if(state == 0){
				// save the result
				Probe refBcn = beaconDesigner.firstResult();
				
				BeaconResultReader viennaPaserInstance
                  = new BeaconResultReader(resultStore, runSettings, type, reactionConditions);
				try {

					// The trailing ";" is appended to the full beacon, stems included, before it
					// is sent for folding.
					viennaPaserInstance.submit(beaconSeq+";",bcnParams.getEMailAdd(),bcnParams.getRegNo());
				} catch (UnknownHostException e) {
					resultStore.setDone();
					resultStore.closeProgress();
					MessageDialog.showDlg(BeaconBundle.getValue("USER_OFFLINE"));
					// The offline case returns the current state, which is still 0 here, while an
					// invalid file forces state 1.
					return state;
				}catch (InvalidFileException e) {
					state = 1;	
					resultStore.setDone();
					resultStore.closeProgress();
                    MessageDialog.showDlg(GeneralBundle.getValue("INVALID_FILE_EXCEPTION"));
                    return state;
                }
				catch (IOException e) {
					// An IOException only annotates and other exceptions are swallowed, so the
					// reader's result arrays are read below even after a failed request.
					setAnnotation(BeaconBundle.getValue("IO_EXCEPTION"));
				}catch(Exception e){}

				BeaconProbe lBeaconProbe = new BeaconProbe(runSettings.getSiteIndex(), refBcn);

				lBeaconProbe.setBeaconSeq(beaconSeq);
				// Index 0 of each array holds the result for the single sequence submitted.
				lBeaconProbe.setStructure(viennaPaserInstance.getStructures()[0]);
				lBeaconProbe.setBeaconTm(viennaPaserInstance.getMeltingTemps()[0]);
				lBeaconProbe.setSequence(viennaPaserInstance.getAllStructures()[0]);
				lBeaconProbe.setStem(beaconSeq.substring(0 , stemLength));
				if(!primerFlag){
			           // Only primer-backed evaluations are scored; in both cases annotateScores
			           // runs over the whole beacons list.
			           beacons.add(scoreBeacon(lBeaconProbe, primerPair.getDimerDg()));
		
				}
				else
					beacons.add(lBeaconProbe);
				annotateScores(beacons);
			}
		}
	    resultStore.updateCurrentValue(lProgressUpdate);
		return state;
	}
	
	/**
	 * Never resets state to 0, so an earlier failure carries through to the value returned.
	 */
	private int isSnpPositionValid(String aBeaconCore){
		
		if(sequenceText.indexOf(aBeaconCore) == -1
				&& sequenceText.indexOf(GeneralUtility.reverseComplement(aBeaconCore)) == -1)
				{
				state = 1;
				}
		//to avoid NASBA (product type 14) beacon added in antisense
		if(type == 14
		       && sequenceText.indexOf(GeneralUtility.reverseComplement(aBeaconCore)) != -1){
		    state = 1;
		}
		return state;
		
	}

	//scores the beacon against the primer pair
	public BeaconProbe scoreBeacon(BeaconProbe aBeaconProbe, float aPrimerDg)
	{
		   // Set first because the cross-dimer term below reads it back from the probe.
		   aBeaconProbe.setCrossDimerDg(this.minPrimerDg(primerPair, beaconSeq));

		try
		{
			/* The constants determine the worst contribution from the corresponding parameters which
			 * can make a beacon Unsuitable to operate */
			final float WORST_GC 							 = (0.999f) ;
			final float WORST_DG 							 = (3.000f) ;
			final float MAX_SCORE  							= 7.0f;

			// Each scale is 0.999 divided by a limit, so a value equal to that limit adds 0.999² ≈
			// 0.998. For example, tolerance 5 and a Tm 3 degrees off optimal gives (0.1998·3)² ≈
			// 0.359.
			float lScaleBeaconCrossDimerDeltaG 				= WORST_GC / this.bcnParams.getCrossDimerDGlimit();
			float lScaleBeaconDeltaG 						= WORST_GC / this.bcnParams.getBeaconTmTolerance();

			float optimalBeaconTm 							= (aPrimerDg +
					this.bcnParams.getIdealBeaconTm()) ;

			float unsuitBeaconLimit 						= 0.0f;
			boolean lValidFlag  							= true;

			// starting scoring:
			if(!BeaconResultReader.isValidBeaconData(aBeaconProbe))
			{
				lValidFlag = false;
				// A beacon failing the structure check starts with an extra 0.999 of penalty.
				unsuitBeaconLimit += WORST_GC;
			}

			float lBeaconTm     = aBeaconProbe.getTm();
			float beaconCrossDeltaG = lScaleBeaconCrossDimerDeltaG * aBeaconProbe.getCrossDimerDg();
			float crossScore = beaconCrossDeltaG*beaconCrossDeltaG;

			float beaconTempScore = lScaleBeaconDeltaG * (lBeaconTm - optimalBeaconTm);

			// normalize the contribution of individual parameters to the total limit of 3 of scores
			unsuitBeaconLimit = crossScore
									+ beaconTempScore*beaconTempScore
									+ unsuitBeaconLimit ;
			if (unsuitBeaconLimit >= WORST_DG){
				// Caps the added penalty just below 3, at 2.99.
				unsuitBeaconLimit = WORST_DG - 0.01f;
			}
			aBeaconProbe.setTotalPenalty(unsuitBeaconLimit + aBeaconProbe.getPenalty());
			aBeaconProbe.setSortPenalty(unsuitBeaconLimit + aBeaconProbe.getPenalty());

			// Uses only the probe's base penalty: a penalty of 1.75 gives 100·(1−√0.25) = 50.
			float compositeScore = (float) (100.0 * (1.0 - Math.sqrt(aBeaconProbe.getPenalty() / MAX_SCORE)));
			//an invalid beacon stays below 50
			if(!lValidFlag && compositeScore >= 50.0f)
				compositeScore = 49.0f;

			// Round-trips through the inherited formatter so the stored identity keeps only the
			// precision that format prints.
			compositeScore = oneDecimalFormat.parse(
					oneDecimalFormat.format(compositeScore)).floatValue() ;

			aBeaconProbe.setIdentity(compositeScore);
			aBeaconProbe.setDescription(GeneralUtility.identityLabel(compositeScore));
		}
		catch(ParseException ee)
		{
			ee.printStackTrace();
		}
   return aBeaconProbe;
}
	
 /**
	 * <p>
	 * This method is called to find the minimum free energy formed due to
	 * cross dimers between the beacon and the sense and anti-sense primers.
	 * This information is used in scoring the Beacon.
	 * </p>
	 * @param aPrimerPair the primer pair checked against the beacon
	 * @param aBeaconSeq the beacon sequence
	 * @return the lowest free energy found, never above 0.
	 */
	private float minPrimerDg(PrimerPair aPrimerPair, String aBeaconSeq)
	{
		float minEnergy = 0.0f;
		String[] monomers = {aBeaconSeq, aPrimerPair.getSensePrimer().getSequence()};
		// Compares the beacon against each primer over their full lengths. Any positive energy is
		// ignored, so sense −3.2 and antisense −5.1 give −5.1, and two positives give 0.
		float lSenseEnergy = calcDimerDg(0, 1, monomers, 0, monomers[0].length(), 0, monomers[1].length(), true);
		if(lSenseEnergy <= minEnergy)
			minEnergy = lSenseEnergy;
		monomers[1] = aPrimerPair.getAntisensePrimer().getSequence();
		float lAntisenseEnergy = calcDimerDg(0, 1, monomers, 0, monomers[0].length(), 0, monomers[1].length(), true);
		if(lAntisenseEnergy <= minEnergy)
			minEnergy = lAntisenseEnergy;
		try
		{
			minEnergy = oneDecimalFormat.parse(
					oneDecimalFormat.format(minEnergy)).floatValue() ;
		}catch(Exception ee){
			ee.printStackTrace();
		}
         return minEnergy;
	}

    @Override
    public List getBeacons() {
		// Returns the inherited list itself, not a copy.
		return beacons;
	}

	public void setPrimerPair(PrimerPair aPrimerPair){
		primerPair = aPrimerPair;
	}

	private boolean containsBeacon( String beacon , String beaconTemplate){
		boolean result = false;

		// Accepts either strand. A miss sets the shared state to 1 as well as returning false.
		if(beaconTemplate.indexOf(beacon) == -1
				&& beaconTemplate.indexOf(GeneralUtility.reverseComplement(beacon)) == -1){
			state = 1;
		}

		else{
			result=true;
		}


		return result;
	}
	
	/**
	 * The template argument is not used; the core is cut from the stored beacon exactly as in
	 * countCandidates.
	 */
	public String getBeaconCore(String template){
		String beaconSeq = bcnParams.getBeaconSeq();
		int stem =bcnParams.getStemLen();
		return beaconSeq.substring(stem,beaconSeq.length()-stem);
	}
	
	private List designBeacons(int aSenseBeacon,String aBeaconCore){
        List lProbeList = new ArrayList();
        Probe lProbe = new Probe();
        PrimerAnalyzer primerAnalyzer
        = new PrimerAnalyzer(reactionConditions);
        String lSeq=aBeaconCore;
         lProbe = primerAnalyzer.createProbe(lSeq);
        String lBeaconCore=fetchTemplate(runSettings.getSiteIndex());

        if(aSenseBeacon==0)
        {
            int lBeaconStartInSense =lBeaconCore.indexOf(lSeq);
           // indexOf is 0-based, so one is added for the 1-based position; a missing core gives
           // position 0, the same as the antisense case.
           lProbe.setPosition((lBeaconStartInSense+1));
        }
        else{
        	lProbe.setPosition(0);
        }
        String beaconSeq = bcnParams.getBeaconSeq();
        int stem =bcnParams.getStemLen();
        BeaconResultReader viennaPaserInstance
        = new BeaconResultReader(resultStore, runSettings, type, reactionConditions);
		try {
			// Submits the field beaconSeq, which holds the same parameter value as the local read
			// above.
			viennaPaserInstance.submit(this.beaconSeq+";",bcnParams.getEMailAdd(),bcnParams.getRegNo());
		} catch (UnknownHostException e) {
			resultStore.setDone();
			resultStore.closeProgress();
			MessageDialog.showDlg(BeaconBundle.getValue("USER_OFFLINE"));
			return lProbeList;
		} 
		catch (InvalidFileException e) {
					resultStore.setDone();
                    resultStore.closeProgress();
                    MessageDialog.showDlg(GeneralBundle.getValue("INVALID_FILE_EXCEPTION"));
                    return lProbeList;
                }
       catch (IOException e) {
			e.printStackTrace();
			
		}catch(Exception e){}
		
		BeaconProbe lBeaconProbe = new BeaconProbe(runSettings.getSiteIndex(), lProbe);
	     lBeaconProbe.setBeaconSeq(beaconSeq);
	     lBeaconProbe.setStructure(viennaPaserInstance.getStructures()[0]);
	     lBeaconProbe.setBeaconTm(viennaPaserInstance.getMeltingTemps()[0]);
	     lBeaconProbe.setSequence(viennaPaserInstance.getAllStructures()[0]);
	     lBeaconProbe.setStem(beaconSeq.substring(0 , stem));
	     // Status code 1 and label index 5 mark this entry as the incompatible-with-primers case
	     // shown to the user.
	     lBeaconProbe.setStatusCode(1);
	     lBeaconProbe.setDescription(SequenceConstants.STATUS_LABELS[5]);
	     lBeaconProbe.setOrderIndex(0);
	     // Scored with the tracked variant, which can reject the probe without changing its
	     // penalties.
	     lProbeList.add(scoreBeaconTracked( lBeaconProbe , primerPair.getDimerDg(),aSenseBeacon));

       return lProbeList;
    }
	
	public BeaconProbe scoreBeaconTracked(BeaconProbe aBeaconProbe, float aPrimerDg,int aSenseAntisense){
	
		// Reads limits from the inherited designParameters rather than bcnParams.
		float maxCrossDimerDeltaG         =  designParameters.getCrossDimerDGlimit() ;
	

		float lBeaconTm 	  					= 0.0f     ;
		float lScaleBeaconCrossDimerDeltaG 		= 0.999f/maxCrossDimerDeltaG;
		float lScaleBeaconDeltaG 				= 0.999f/designParameters.getBeaconTmTolerance();

		float optimalBeaconTm 							= (aPrimerDg +
				designParameters.getIdealBeaconTm()) ;
		// Accepted Tm band is optimal ± tolerance; an optimum of 60 with tolerance 5 accepts 55 to
		// 65 inclusive.
		float minBeaconTm 								= (optimalBeaconTm -
				designParameters.getBeaconTmTolerance()) ;
		float maxBeaconTm 								= (optimalBeaconTm +
				designParameters.getBeaconTmTolerance()) ;

		final float MAX_SCORE  							= 7.0f;

		// starting scoring:
		lBeaconTm = aBeaconProbe.getTm();

		
		if (!(lBeaconTm >= minBeaconTm && lBeaconTm <= maxBeaconTm)){
			   // A Tm rejection or a structure rejection bumps its inherited counter and returns
			   // the probe unscored.
			   tmRejectCount++;
			   return aBeaconProbe;
		}
		if(!BeaconResultReader.isValidBeaconData(aBeaconProbe))
		{
			structureRejectCount++;
			return aBeaconProbe;
		}
		// Uses whatever cross-dimer energy the probe already carries; this method does not compute
		// it.
		float beaconCrossDeltaG = (lScaleBeaconCrossDimerDeltaG * aBeaconProbe.getCrossDimerDg()  );
		float crossScore = beaconCrossDeltaG*beaconCrossDeltaG;
		float tmDeviation = lScaleBeaconDeltaG * (lBeaconTm - optimalBeaconTm);
		float tmScore = tmDeviation*tmDeviation;

		// Same penalty terms as scoreBeacon, but uncapped and with no invalid-structure term,
		// since invalid probes were already returned above.
		aBeaconProbe.setTotalPenalty(crossScore + tmScore + aBeaconProbe.getPenalty());
		aBeaconProbe.setSortPenalty(crossScore + aBeaconProbe.getPenalty() + tmScore);

		float compositeScore = (float) (100.0 * (1.0 - Math.sqrt(aBeaconProbe.getPenalty() / MAX_SCORE)));

			try
			{
				compositeScore = oneDecimalFormat.parse(
						oneDecimalFormat.format(compositeScore)).floatValue() ;
			}
			catch(ParseException ee)
			{
				ee.printStackTrace();
			}

			// Identity is stored as 0 while the description still comes from the computed
			// composite score.
			aBeaconProbe.setIdentity(0.0f);
			aBeaconProbe.setDescription(GeneralUtility.identityLabel(compositeScore));


	    return aBeaconProbe;
	}
	public List isSnpPositionValidList(){
		return  compatibleBeacons;
	}
	
	public void setCompatibleBeacons(List aCompatibleBeacons){
		compatibleBeacons =  aCompatibleBeacons;	}
	
	
	protected  String fetchTemplate(int site) {
			String temp =  "";
			try
            {
				// Any failure leaves the empty string, which callers then treat as a template that
				// contains nothing.
				temp =  AppContext.itsSeqModule.getSequence(site);
            }catch (Exception e){
				e.printStackTrace();
			}
			return temp;
	 }
	
	public int getFirstDg(String beaconTemplate){
		String beaconSeq = bcnParams.getBeaconSeq();
		int stem =bcnParams.getStemLen();
		// Only the forward strand is searched, so a core present solely as its reverse complement
		// yields 1.
		if(beaconTemplate.indexOf(beaconSeq.substring(stem,beaconSeq.length()-stem))!= -1){
			return 0;
		}
		return 1;
		
	}
	
}
