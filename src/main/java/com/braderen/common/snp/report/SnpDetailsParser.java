/*
 * Reads a plain-text SNP details report line by line and builds one SequenceRecord from it. parse
 * runs three steps in a fixed order on the shared reader. readLength takes the expected length,
 * readFlanks collects the 5' flank and hands the OBSERVED line to parseObserved, and
 * readThreePrime appends the 3' flank. All of them append to the shared flank buffer, so the SNP
 * position is the buffer length at the moment the OBSERVED line is reached; one instance therefore
 * serves one parse call.
 */
package com.braderen.common.snp.report;

import com.braderen.common.general.data.TextBuffer;
import com.braderen.common.general.exception.InvalidFileException;
import com.braderen.common.sequence.data.Feature;
import com.braderen.common.sequence.data.Qualifier;
import com.braderen.common.sequence.data.SequenceRecord;
import com.braderen.common.snp.SnpBundle;
import com.braderen.common.snp.data.SnpMutation;
import com.braderen.common.snp.data.SnpRange;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * <p>Title: SnpDetailsParser</p><p>Description: Parses HTML format (.htm html extension) SNP
 * snp_details files</p>
 *
 */
public class SnpDetailsParser{

	private SequenceRecord sequence = new SequenceRecord();

	/**
	 * Expected total sequence length from the LENGTH line; readThreePrime stops appending once the
	 * buffer reaches it.
	 */
	private int length;
	private BufferedReader reader;
	/**
	 * Holds the 5' flank, the wild-type base(s) and the 3' flank, in that order.
	 */
	private StringBuffer flank = new StringBuffer();

	/**
	 * The labels are compared with upper-cased text, so the case of the input does not matter.
	 */
	final String lengthLabel = "LENGTH:";
	final String assayLabel = "ASSAY";
	final String flankLabel = "FLANK";
	final String observedLabel = "OBSERVED";
	final String flankingLabel = "FLANKING SEQUENCE INFORMATION:";

	/**
	 * Creates a new SnpDetsilsParser object.
	 *
	 * @param reader BufferedReader
	 */
	public SnpDetailsParser(BufferedReader reader){
		this.reader = reader;
		sequence.setDefinition(" ");
		sequence.setGiNo(0);
		sequence.setOriginalFormat(6);
		sequence.setSource(5);
	}

	/**
	 * A NullPointerException from the read steps, such as running out of lines while searching for
	 * a marker, is reported as InvalidFileException; the frame is set only after all steps
	 * succeed.
	 */
	public SequenceRecord parse(int defaultFrame) throws InvalidFileException, IOException{

		try{
			readLength();
			readFlanks();
			readThreePrime();
		}
		catch (NullPointerException npe){
			throw new InvalidFileException(com.braderen.common.snp.SnpBundle.getValue("SNPFILE_INV_FORMAT"));
		}
		sequence.setFrame(defaultFrame);
		return sequence;
	}

	/**
	 * Method readLength.
	 *
	 * @throws InvalidFileException, IOException
	 */
	private void readLength() throws InvalidFileException, IOException{

		String ln = "";
		do{
			ln = reader.readLine().trim();
			if (ln == null) break;
		}
		while (!ln.toUpperCase(Locale.ENGLISH).startsWith(lengthLabel));

		String lengthLine = ln;

		// After the LENGTH line, skips forward to the flanking-sequence header; reaching end of
		// input here is a format error.
		do{
			ln = reader.readLine();
			if (ln == null) break;
		}
		while (ln.toUpperCase(Locale.ENGLISH).indexOf(flankingLabel) == -1);

		if (ln == null)
			throw new InvalidFileException(com.braderen.common.snp.SnpBundle.getValue("SNPFILE_INV_FORMAT"));

		// The second whitespace token is the length, so "LENGTH: 401" gives 401; "LENGTH:401" is a
		// single token and fails as a format error.
		StringTokenizer st = new StringTokenizer(lengthLine);

		try{
			st.nextToken();
			length = Integer.parseInt(st.nextToken());
		}
		catch (NumberFormatException nfe){
			throw new InvalidFileException(com.braderen.common.snp.SnpBundle.getValue("SNPFILE_INV_FORMAT"));
		}
		catch (NoSuchElementException nseex){
			throw new InvalidFileException(com.braderen.common.snp.SnpBundle.getValue("SNPFILE_INV_FORMAT"));
		}

		ln = reader.readLine();
	}

	/**
	 * Method readFlanks.
	 * @throws InvalidFileException, IOException
	 */
	private void readFlanks() throws InvalidFileException, IOException{

		// Skips to the first line starting with 5'; end of input surfaces as NullPointerException,
		// which parse converts.
		String ln;
		for ( ;; ){
			ln = reader.readLine().trim();
			if (ln.startsWith("5'")) break;
		}

		do{
			// The delimiters 5, apostrophe, colon and whitespace strip the 5' prefix; the ASSAY
			// and FLANK words are skipped, and every other token is appended upper-cased.
			StringTokenizer st = new StringTokenizer(ln, "5': \t\n\r\f", false);
			while (st.hasMoreTokens()){
				String token = st.nextToken().toUpperCase(Locale.ENGLISH);
				if (token.equals(assayLabel))
					continue;
				else if (token.equals(flankLabel))
					continue;
				flank.append(token);
			}
			// The OBSERVED line ends the loop without being appended and is passed on for the
			// allele.
			ln = reader.readLine();
		}
		while (ln.toUpperCase(Locale.ENGLISH).indexOf(observedLabel) == -1);

		parseObserved(ln);
	}

	private void parseObserved(String ln) throws InvalidFileException{

		Feature f = new Feature();
		int featureNo = 1;
		Qualifier q = new Qualifier();
		// The position is 1-based: with 50 flank bases the SNP sits at 51.
		int startPos = flank.length() + 1;
		f.setLocationDescription(startPos + "");
		f.setStartPos(startPos);
		f.setEndPos(startPos);
		StringTokenizer st2 = new StringTokenizer(ln, ": \t\n\r\f", false);
		st2.nextToken();
		String bases = st2.nextToken().toUpperCase(Locale.ENGLISH);

		// Anything other than a three-character pair without '-' goes to SnpMutation, and a result
		// with no mutants is a format error.
		if (bases.length() != 3 || bases.indexOf('-') != -1){
			SnpRange sr = new SnpRange();
			SnpMutation sm = new SnpMutation(bases);

			sm.checkSequenceLength();
			sm.isMutationValid();
			java.util.List parsedSnps = sm.getMutants();
			if (!parsedSnps.isEmpty()){

				String wildtype = sm.getWildType();
				sr.setFeatureType(sm.getType());
				// The start comes first so the key sets the end over a multi-base wild type.
				sr.setStartPos(startPos);
				sr.setFeatureKey(wildtype);
				// A '-' wild type adds no base, so the 3' flank starts at the SNP position.
				if (!wildtype.equals("-"))
					flank.append(wildtype);
				String bas = "";
				for (int k = 0; k < parsedSnps.size(); k++){
					bas += parsedSnps.get(k).toString();
					if (k != parsedSnps.size() - 1) bas += "/";
				}
				q.setValue(bas);
				sr.setBaseSequence(bases);
				sr.setComment(bases);
				sr.setParsedQualifiers(parsedSnps);
				sr.setChecked(true);
				sr.setFeatureNo(featureNo++);
				sr.setLocationDescription(startPos + "");
				sr.addQualifier(q);

				java.util.List ranges = new ArrayList();
				ranges.add(sr);
				// This path stores an annotation range instead of a feature and returns before the
				// locus name is set.
				sequence.setAnnotations(ranges);
				return;
			}
			else
				throw new InvalidFileException(com.braderen.common.snp.SnpBundle.getValue("SNPFILE_INV_FORMAT"));
		}

		String validBases = "ATGCatgc";

		// The simple case needs base, slash, base: "A/G" passes, "A/N" fails.
		if (validBases.indexOf(bases.charAt(0)) == -1 || bases.charAt(1) != '/' ||
		 validBases.indexOf(bases.charAt(2)) == -1)
			throw new InvalidFileException(com.braderen.common.snp.SnpBundle.getValue("SNPFILE_INV_FORMAT"));

		// A/G stores A in the sequence as the reference and puts G on the feature's qualifier.
		flank.append(bases.charAt(0));
		q.setValue(new StringBuilder().append(bases.charAt(2)).toString());
		f.setFeatureType("Snp");
		f.addQualifier(q);
		List features = new ArrayList();
		features.add(f);
		sequence.addFeatures(features);
		sequence.setLocusName("Selected");
	}

	/**
	 * Method readThreePrime.
	 * @throws IOException
	 */
	private void readThreePrime() throws IOException{

		String ln;
		boolean br = true;
		for ( ;; ){
			ln = reader.readLine().trim();
			if (ln.startsWith("3'")) break;
		}

		do{
			StringTokenizer st = new StringTokenizer(ln, "3': \t\n\r\f", false);
			while (st.hasMoreTokens()){
				String token = st.nextToken().toUpperCase(Locale.ENGLISH);
				if (token.equals(assayLabel))
					continue;
				else if (token.equals(flankLabel))
					continue;
				flank.append(token);
			}
			// Reads one line ahead; a line carrying markup or escaped angle brackets ends the loop
			// without being appended.
			ln = reader.readLine();
			if (ln.indexOf('<') != -1 || ln.indexOf('>') != -1 || ln.toUpperCase().indexOf("&LT") != -1 ||
			 ln.toUpperCase().indexOf("&GT") != -1)
				br = false;
		}
		while (flank.length() < length && br);

		sequence.setSequence(new TextBuffer(flank.toString().toUpperCase(Locale.ENGLISH)));
	}

	/**
	 * Builds a parser on a fixed local file and does not call parse.
	 */
	public static void main(String[] args) throws FileNotFoundException{
		BufferedReader reader = new BufferedReader(new FileReader("C:/Temp/SNP Details.htm"));
		new SnpDetailsParser(reader);
	}
}
