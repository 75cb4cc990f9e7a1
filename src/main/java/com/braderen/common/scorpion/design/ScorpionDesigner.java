package com.braderen.common.scorpion.design;

import com.braderen.common.beacon.data.BeaconProbe;
import com.braderen.common.beacon.design.BeaconResultReader;
import com.braderen.common.general.GeneralBundle;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceConstants;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.exception.InvalidFileException;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.general.utility.MessageDialog;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.probe.data.Probe;
import com.braderen.common.probe.design.SnpProbeDesigner;
import com.braderen.common.scorpion.ScorpionBundle;
import com.braderen.common.scorpion.data.ScorpionProbeParameters;
import com.braderen.common.snp.data.Snp;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.List;

/**
 * Designs a scorpion for a given beacon sequence: places its probe part in
 * the amplicon, obtains the beacon structure and rates the beacon.
 */

public class ScorpionDesigner extends ScorpionProbeDesigner
{
	private String beaconSequence;
	/** number of bases added to probe to obtain beacon oligo */
	private int flankLength;
	/** Probe search paramaters */
	private ScorpionProbeParameters parameters6 = null;
	/** No primer supplied? */
	private boolean noPrimer = false;
	/** primer pair used */
	protected PrimerPair primer = null;
	/**
	 * Creates a designer for the given beacon sequence.
	 * @param rawSequence Full sequence
	 * @param SNP Target SNP to place probe upon
	 * @param Amplicon Target sequence to place probe upon
	 * @param scorpionProbeParameters Probe design parameters
	 * @param reactionConditions Reaction set up for experiment
	 * @param runSettings Display/runtime parameters
	 * @param beaconSequence Oligo sequence that flags probe
	 * @param flankLength number of bases added to probe to obtain beacon oligo
	 * @param primer primer pair which we want to optimise
	 */
	public ScorpionDesigner(String rawSequence, Snp SNP, SequenceData Amplicon,
							ScorpionProbeParameters scorpionProbeParameters,
							ReactionConditions reactionConditions, SearchOptions runSettings,
							String beaconSequence, int flankLength,PrimerPair primer)
	{
		super(rawSequence, SNP, Amplicon, scorpionProbeParameters, reactionConditions,
				runSettings, new DefaultEnergyModel());
		this.parameters6 = scorpionProbeParameters;
		this.beaconSequence = beaconSequence;
		this.flankLength = flankLength;
		this.primer = primer;
		if(this.primer ==null) this.noPrimer=true;
	}

	/**
	 * Places the probe part of the beacon in the amplicon, obtains the beacon
	 * structure and rates the beacon.
	 * @return state State variable
	 */
	@Override
	public int countCandidates()
	{
		// The progress count is the value of runSettings.d() divided by 15, or by 20 when no
		// primer was given.
		int count = runSettings.d() / 15;
		if(noPrimer){
			count = runSettings.d()/20;
		}
		resultStore.updateCurrentValue(count);
		// The raw sequence must be at least twice the minimum probe length. Its length is appended
		// to the message.
		if (rawSequenceLength < 2 * minLength2)
		{
			setAnnotation(ScorpionBundle.getValue("BCN_ADD_ERR_SMLSEQ")
						  + rawSequenceLength + ").");
			return state;
		}
		else
		{

			int left = 1;
			int right = sequence.length();
			if (right <= left)
			{
				setAnnotation(ScorpionBundle.getValue("SMALL_MANUAL_SCORPION_AMPLICON"));
			}
			else
			{
				sequenceText = sequence.substring(left - 1, right);
				// The flank is stripped from both ends to get the probe part. For example, a
				// 30-base beacon with flankLength 5 gives the 20 bases from index 5 to 25. This
				// needs 2*flankLength to be no more than the beacon length.
				String script = beaconSequence.substring(flankLength, beaconSequence.length() -
						flankLength);
				//find position
				if(parseFirstDg(script) !=0) return state;
				SnpProbeDesigner designer = new SnpProbeDesigner(sequence, snp, resultStore,
						parameters6, reactionConditions, runSettings, script);
				// The probe is scored at the beacon temperature, not at the default reaction
				// temperature.
				designer.setTemperature(reactionConditions.getBeaconTemperature());
				state = designer.redesignRange(left, right);
				// maxScore is copied so that later identity values use the same scale as the
				// placed probe.
				maxScore = designer.getMaxScore();
				if (state == 0)
				{
					Probe alignment = designer.firstResult();
					BeaconResultReader beaconResultReader = new BeaconResultReader(
							resultStore, runSettings, 0,
							reactionConditions);
					try
					{

						String batchScript = beaconSequence + ";";
						beaconResultReader.submit(batchScript,parameters6.getEMailAdd(),parameters6.getRegNo());
					}
					catch (UnknownHostException exc)
					{
						resultStore.setDone();
						resultStore.f();
						MessageDialog.showDlg(ScorpionBundle.getValue("USER_OFFLINE"));
						return state;
					}
					catch (InvalidFileException ife)
					{
						state = 1;
						resultStore.setDone();
						resultStore.f();
						MessageDialog.showDlg(GeneralBundle.getValue("INVALID_FILE_EXCEPTION"));
						return state;
					}
					catch (IOException ex)
					{
						setAnnotation(ScorpionBundle.getValue("IO_EXCEPTION"));
					}
					catch (Exception ex)
					{
					}
					// Execution reaches this point after an I/O or other exception too, and reads
					// whatever the reader holds.
					BeaconProbe beaconProbe = new BeaconProbe(runSettings.b(),
							alignment);
					beaconProbe.setBeaconSeq(beaconSequence);
					beaconProbe.setStructure(beaconResultReader.getStructures()[0]);
					beaconProbe.setBeaconTm(beaconResultReader.getMeltingTemps()[0]);
					beaconProbe.setSequence(beaconResultReader.getAllStructures()[0]);
					beaconProbe.setStem(beaconSequence.substring(0, flankLength));
	
					beaconProbe = evaluateBeacon(beaconProbe);
					// Beacons given the failure label are not added to the results.
					if (!beaconProbe.getDescription().equals(SequenceConstants.STATUS_LABELS[3]))
					{
						beaconOligos.add(beaconProbe);
					}
					computeBeaconDg(beaconOligos);
				}
			}
		}

		resultStore.updateCurrentValue(count);
		return state;
	}
	/**
	 * Checks to see if provided target sequence is found in ampl
	 * @param script Target sequence from user
	 * @return state State variable
	 */
	private int parseFirstDg(String script){
		//compute exact matches only
		int p = sequenceText.indexOf(script);
		if(p == -1){
			p = sequenceText.indexOf(GeneralUtility.reverseComplement(script));
			if(p==-1){
				// The state is changed only when neither orientation is found. Otherwise the
				// current state is returned unchanged.
				state =1;
				resultStore.setShowEndMsg(false);
				resultStore.setDone();
				String error = ScorpionBundle.getValue("SCORPION_NOT_FOUND_IN_AMPL");
				if(noPrimer) error = ScorpionBundle.getValue("SCORPION_NOT_FOUND");
				MessageDialog.showDlg(error);
				return state;
			}
		}
		return state;
	}
	/**
	 * Assign ratings to a generated beacon.
	 * The beacon is rated invalid if:
	 * <ul>
	 * 	<li>its structure data is not valid</li>
	 * 	<li>its T<sub>m</sub> lies outside the ideal window around the primer T<sub>m</sub></li>
	 * </ul>
	 *
	 * @param bcnResult The beacon probe to rank
	 * @return bcnResult The beacon probe after ratings have been applied
	 */
	public BeaconProbe evaluateBeacon(BeaconProbe bcnResult)
	{
		bcnResult.setCrossDimerDg(0);
		// Both flags start at 1, and either being 0 marks the beacon as failed at the end.
		int beaconResult = 1; // set to 0 on failure
		int primerStructure = 1; // set to 0 on failure
		BeaconProbe retVal = bcnResult;
		try
		{
			float primerHairpinLimit = 5.0f;
			float primerHomoDimerLimit = 1.0f;
			float beaconStructureScore = 0.0f;
			float dipsLowTm = 0.0f;
			float dipsHighTm = 0.0f;
			float dnaLow = 0.0f;
			float dnaHigh = 0.0f;

			float idealBeaconTmMin = parameters6.getIdealProbeTm() + parameters6.getIdealBeaconTmMin();
			float idealBeaconTmMax = parameters6.getIdealProbeTm() + parameters6.getIdealBeaconTmMax();
			float idealDnaTmMin = parameters6.getIdealProbeTm() + parameters6.getIdealBeaconTmMin();
			float finalRating = 0;
			float primerStructureRating = 3.0f;
			if (! BeaconResultReader.isValidBeaconData(bcnResult))
			{
				setAnnotation(ScorpionBundle.getValue("PROBE_FAIL_STRUCTURE"));
				state = 1;
				primerStructure = 0;
				// Invalid structure data adds 0.999 to the rating, which stays below
				// primerHomoDimerLimit.
				finalRating += 0.999f;
			}

			float beaconTm = bcnResult.getBeaconTm();
			float primerTm = bcnResult.u();

			dipsLowTm = primerTm + parameters6.getIdealBeaconTmMin();
			dipsHighTm = primerTm + parameters6.getIdealBeaconTmMax();


			// beacon tm must lie within the ideal window around the primer tm
			if (beaconTm < dipsLowTm ||
				beaconTm >dipsHighTm )
			{
				setAnnotation(ScorpionBundle.getValue("PROBE_FAIL_IN_TM"));
				state = 1;
				beaconResult = 0;
			}
			// The rating is capped just below 1.0, so it reaches 0.99 at most.
			if (finalRating >= primerHomoDimerLimit)
			{
				finalRating = primerHomoDimerLimit - 0.01f;
			}
			bcnResult.setSelRating(finalRating + bcnResult.q());
			bcnResult.f(finalRating + bcnResult.q());
			// Identity is 100*(1-sqrt(q/5)). For example, q=1.25 gives 50.
			float raw = (float) (100.0f * (1.0f - Math.sqrt(bcnResult.q() / primerHairpinLimit)));
			if (primerStructure == 0)
			{
				// A beacon with failed structure can never be shown at 50 or above.
				if(raw >=50.0f) raw = 49.0f;
			}
			float absIdentity = oneDecimalFormat.parse(oneDecimalFormat.format(raw)).floatValue();
			bcnResult.setBeaconRating(absIdentity);
			bcnResult.setDescription(GeneralUtility.identityLabel(absIdentity));
			if (beaconResult == 0 || primerStructure == 0)
				bcnResult.setDescription(
						SequenceConstants.STATUS_LABELS[3]);
		}catch(ParseException pe){
			pe.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Method to return the rated beacon oligos.
	 * @return List containing the beacon oligos
	 */
	@Override
	public List getBeaconOligos()
	{
		return beaconOligos;
	}
	/**
	 * Sets the primer pair to use
	 * @param primer1 the primer pair
	 */
	public void setPrimer(PrimerPair primer1){
		primer=primer1;
	}

}
