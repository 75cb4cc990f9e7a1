package com.braderen.common.sequence.masked;

import com.braderen.common.general.data.CancelToken;
import com.braderen.common.general.data.TextBuffer;
import com.braderen.common.general.exception.InvalidFileException;
import com.braderen.common.sequence.SequenceBundle;
import com.braderen.common.sequence.data.Feature;
import com.braderen.common.sequence.data.Qualifier;
import com.braderen.common.sequence.data.SequenceRecord;
import com.braderen.common.snp.data.SnpRange;
import com.braderen.oligoproject.app.AppContext;
import com.braderen.oligoproject.general.db.DataAccess;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Observable;
import java.util.StringTokenizer;

public class SequenceParser extends Observable {

	//use this field to cancell the parsing
	private CancelToken cancelToken = null;
	 
	static final int NONE = 0;
	 
	static final int PLAIN_LOWER = 100;
	static final int PLAIN = 101;
	static final int JOIN = 102;
	static final int COMPLEMENT = 103;
	static final int COLON_FORM = 104;
	static final int DOT_RANGE = 105;
	static final int PLAIN_SPAN = 106;
	static final int CARET_POSITION = 107;
	static final int ALT_FORM = 108;
	static final int ALT_FORM_TWO = 109;
	static final int ALT_FORM_THREE = 110;
	static final int SINGLE_POSITION = 111; 
  
	static final int STRAND_FORWARD = 0;
	static final int STRAND_REVERSE = 1;
	
	TextBuffer buffer = new TextBuffer();
	BufferedReader reader;
	boolean genbankFormat = true;
	boolean endOfFile = false;
	boolean validFormat = true;
	boolean pendingLine = false;
	boolean htmlFormat = false;
	
	private StringBuffer pendingLineBuffer = new StringBuffer();
	
	public static final String NUCLEOTIDE_CHARS = "ATGCNatgcn";
	int count;
	
	boolean streaming = false;
	
	/**
	 * @param cancelToken The cancelToken to set.
	 */
	public void setCancelToken(CancelToken cancelToken) {
		this.cancelToken = cancelToken;
	}
	
	 
	/**
	 * @return count is the current sequence id it has loaded
	 */
	public int getCount() {
		return count;
	}
	
	/**
		 * @param count which is the current sequence id according to the DB it is loading .
		 */
	public void setCount(int count) {
		this.count = count;
	}
	public boolean getStreaming() {
		return streaming;
	}
	
	public void setStreaming(boolean streaming) {
		this.streaming = streaming;
	}
	

	public SequenceParser(BufferedReader reader) {
		this.reader = reader;

		try {
			count = AppContext.itsSeqModule.getCurrentSequenceId();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List readRecords(int sourceType,int frameType) throws InvalidFileException, IOException {
		List records = new ArrayList();

		//loop through all sequences in file
		SequenceRecord currentRecord;
		String recordStartLine = "";
		String line = recordStartLine; //could be null or LOCUS line.
		String locusLine = "";

		//make sure there is at least one line
		line = reader.readLine();
		if (line == null)
			throw new InvalidFileException(SequenceBundle.getValue("FILE_INV_FORMAT"));

		// The first line decides whether the file is HTML. If it is, every later record start is
		// searched inside HTML text instead of at line starts.
		if (line.toUpperCase(Locale.ENGLISH).indexOf("<HTML>") != -1 || line.indexOf("<!") != -1) {
			htmlFormat = true;
		}

		if (htmlFormat) {
			line = readRecordStart(reader);
			if (line == null)
				validFormat = false;
		}
		
		//Read ahead to get to the first LOCUS line
		if (!htmlFormat) {
			// Leading lines are skipped until a LOCUS or ">" header. That header decides whether
			// the whole file is read as GenBank or FASTA.
			while (line != null && !line.trim().toUpperCase(Locale.ENGLISH).startsWith("LOCUS") && !line.trim().toUpperCase(Locale.ENGLISH).startsWith(">")) {
				line = reader.readLine(); //this is the first LOCUS line			
				if (line == null) {
					break;
				}
			}
			if (line == null)
				validFormat = false;

			if ((validFormat) && (!line.trim().toUpperCase(Locale.ENGLISH).startsWith("LOCUS")))		
				genbankFormat = false;
		}

		if (!validFormat)
			throw new InvalidFileException(SequenceBundle.getValue("FILE_INV_FORMAT"));

		try {
			//line should be reference to the first LOCUS line (GENBANK File) or > (Fasta File)
			//loop through all sequence records within file
			while (!endOfFile && (cancelToken == null || (!cancelToken.isIntrupted()))) {

				final String eol = System.getProperty("line.separator");

				boolean defFoundFlag = false;
				String aType;

				buffer = new TextBuffer(); //clear out
				
				currentRecord = new SequenceRecord();
				currentRecord.setSource(sourceType); // source of the sequence file
				String currentAccessionNo = "";

				if (genbankFormat) {

					//always convert text to uppercase before further processing the text
					line = line.toUpperCase(Locale.ENGLISH);

					StringTokenizer scanner = new StringTokenizer(line);
					String locusType = "";
					String moleculeType = "";
					String baseType = "";
					try {
						scanner.nextToken(); // 'LOCUS'		
						scanner.nextToken(); //locusName
						
						// Token order is LOCUS, name, length, unit. A molecule type follows only
						// when the unit is "BP"; a missing token rejects the file.
						baseType = scanner.nextToken(); //baseCount		
						aType = scanner.nextToken().toUpperCase(Locale.ENGLISH); // bp or aa
						if (aType.toUpperCase(Locale.ENGLISH).equals("BP"))
							moleculeType = scanner.nextToken().toUpperCase(Locale.ENGLISH);
						currentRecord.setMoleculeType(moleculeType);
					} catch (NoSuchElementException e) {
						throw new InvalidFileException(SequenceBundle.getValue("FILE_INV_FORMAT"));
					}

					//amino acid records are rejected
					if (aType.equals("AA") || moleculeType.equals("AA"))
						throw new InvalidFileException(SequenceBundle.getValue("NOT_NUCLEOTIDE"));

					
					// Original format codes: 2 GenBank, 3 FASTA, 4 SNP record. SNP records get "#"
					// in front of their accession number below.
					if(aType.equals("SNP") || moleculeType.equals("SNP")) {
						currentRecord.setOriginalFormat(4);
					} else {
						currentRecord.setOriginalFormat(2);
					}


					try {

						/* programming to handle both single line and multiple lines of def and accession*/
						String tempLine1 = "" ;
						StringBuffer myDef = new StringBuffer("") ;
						int eodef =defFoundFlag ? 0 : -1;       
						// defFoundFlag is always false here, so eodef starts at -1 and lines are
						// read until one contains DEFINITION.
						while(eodef==-1){
							tempLine1 = reader.readLine(); 
							eodef = tempLine1.indexOf("DEFINITION") ;
						}
						myDef.append(tempLine1);

						eodef = -1;

						// Lines up to ACCESSION are treated as definition continuations, joined
						// with single spaces.
						while(eodef==-1){
							tempLine1 = reader.readLine() ;
							eodef = tempLine1.indexOf("ACCESSION") ;
							if(eodef==-1){
								myDef.append(" "+ tempLine1.trim());
							}
						}
						

						String definition = parseDefinition(myDef.toString());
						currentRecord.setDefinition(" " + definition.trim());

						// The accession line has the same "label value" shape as LOCUS, so the
						// locus-name parser takes its second token.
						String maccession = parseLocusName(tempLine1);
						/****seperate If statement is used to take care of the ACC code issue for MNP and SNPs***/
						if(currentRecord.getOriginalFormat()==4){
							currentRecord.setAccessionNo("#"+maccession); 
						}else{
							currentRecord.setAccessionNo(maccession);
						}

						// The loop stops at the first VERSION line that carries "GI:", or at
						// KEYWORD. A VERSION line without "GI:" is passed over.
						while (true) {
							tempLine1 = reader.readLine() ;

							if (tempLine1.trim().startsWith("VERSION")) {
								//Check for VERSION number hit and get the GI number(eg,GI:230000)
								if (tempLine1.indexOf("GI:") != -1) {
									currentRecord.setGiNo(parseGi(tempLine1));
									break;
								}
							} else if (tempLine1.trim().startsWith("KEYWORD")) {
								break; //VERSION line missing for prev accession number eg. AX593060.1
							}
						}

					} catch (Exception e1) {
						throw new InvalidFileException(SequenceBundle.getValue("NOT_NUCLEOTIDE"));
					}

					// Only GenBank-format records read ORGANISM. The organism name is taken from
					// the line after it, up to the first ';'.
					if (currentRecord.getOriginalFormat() == 2) {
						String tempLine1;
						int eodef;
						while (true) {
							tempLine1 = reader.readLine();
							eodef = tempLine1.indexOf("ORGANISM");

							if (eodef != -1) {
								// next line has organism name
								tempLine1 = reader.readLine();
								currentRecord.setOrganism(parseOrganism(tempLine1));
								break;
							}

						}
					}

					while (true) {
						String featureLine = reader.readLine();
						// Lines before FEATURES are skipped. A record without FEATURES runs into
						// end of file and ends in the outer catch.
						if (featureLine.trim().startsWith("FEATURES")) {
							List features = parseFeatures(currentRecord.getAccessionNo());
	
							if (features.size() > 0) {
								currentRecord.addFeatures(features);
								currentRecord.setLocusName("");
								for (Iterator iter = features.iterator(); iter.hasNext();) {
									Feature aFeature = (Feature) iter.next();
									if ((aFeature.getFeatureType().toUpperCase(Locale.ENGLISH).indexOf("VARIATION") != -1)
										|| (aFeature.getFeatureType().toUpperCase(Locale.ENGLISH).indexOf("SNP") != -1)) {
										// The locus name is reused as a marker: "Selected" when
										// any variation or SNP feature exists, and empty
										// otherwise.
										currentRecord.setLocusName("Selected");
										break;
									}
	
								}
	
							} else {
								currentRecord.setLocusName("");
							}
							break;
						}
					}

				}
				/*
				* FASTA file processing starts here
				*/
				if (!genbankFormat) {
					currentRecord.setOriginalFormat(3); //2 is GenBank file format; 3 is fasta format
					StringBuffer defBuff = new StringBuffer();
					String def = "";
					int index = 0;
					
					defBuff.append(line);						
					def = parseDefinition(defBuff.toString());

					currentRecord.setDefinition(" " + def);
				}

				if (!validFormat)
					throw new InvalidFileException(SequenceBundle.getValue("FILE_INV_FORMAT"));
				currentRecord.setFrame(frameType);
				// Frame type 7 writes bases to a per-record file instead of memory. A record with
				// zero bases is rejected.
				if (frameType == 7) { //Write To a temporary file(Proxy)
					try {
					 currentRecord = writeProxySequence(currentRecord);
					 if(currentRecord.getBaseCount()==0){
						 throw new InvalidFileException(SequenceBundle.getValue("NOT_NUCLEOTIDE"));
					 }
					
					} catch(IOException e) {
						e.printStackTrace();
						throw new InvalidFileException(SequenceBundle.getValue("NOT_NUCLEOTIDE"));
					}
					
				}else {
					TextBuffer sequence = readSequenceLines(); //read sequence including //

					//If sequence is not found, raise an exception.
					if (sequence == null || sequence.getSize() == 0)
						throw new InvalidFileException(SequenceBundle.getValue("NOT_NUCLEOTIDE"));
					currentRecord.setSequence(sequence);
						
				}

				// SNP conversion reads bases from the in-memory sequence, so it needs the sequence
				// read in the non-proxy branch.
				if (!currentRecord.getFeatures().isEmpty()) { //Convert to SNPs
					convertSnpFeatures(currentRecord);
				}

				// count is seeded from the current database sequence id and advanced once per
				// record. Features store it as their sequence number.
				count++;
				//in case of this being used in a streaming context, fire a notification. Otherwise Add to the list.
				if (streaming) {
					this.setChanged();
					this.notifyObservers(currentRecord);
				}else
					records.add(currentRecord);
					
				//if a line was cached read-ahead, then make it the current line.
				if (pendingLine) {
					line =  pendingLineBuffer.toString(); 
				} else {
					line = readRecordStart(reader); //this could be throwing an exception.
					if (line == null || line.length() == 0) {
						endOfFile = true;
					}
				}
				//clear the flag
				pendingLine = false;
			}

		} catch (Exception ex) {
			throw new InvalidFileException(SequenceBundle.getValue("FILE_INV_FORMAT"));
		}

		return records;
	}
 
	/** Method to access the start of next sequence record.  This is called during parsing a HTML file   
	 *  in order to get past the HTML tags. Can return null.
	 */
	private String readRecordStart(BufferedReader reader) {
		/*  Looks for either LOCUS lines or FASTA lines. */

		int startAt = -2; //start at this location in the line of text.
		String line = "";

		if (htmlFormat) {
			try {
				while (true) {
					line = reader.readLine();
					// Inside HTML, a record starts on any line containing LOCUS, an escaped ">" or
					// ">>".
					if (line == null || line.toUpperCase(Locale.ENGLISH).indexOf("LOCUS") != -1 || line.toUpperCase(Locale.ENGLISH).indexOf("&GT;") != -1 || line.toUpperCase(Locale.ENGLISH).indexOf(">>") != -1)
						break;
				}
			} catch (IOException ie) {
				ie.printStackTrace();
			}

			if (line == null)
				return line;

			if (line.toUpperCase(Locale.ENGLISH).indexOf("LOCUS") != -1) {
				genbankFormat = true;
				startAt = line.toUpperCase(Locale.ENGLISH).indexOf("LOCUS");
			}
			//look for @NCBI format
			if (line.toUpperCase(Locale.ENGLISH).indexOf("&GT;") != -1) {
				genbankFormat = false;
				startAt = line.toUpperCase(Locale.ENGLISH).indexOf("&GT;") + "&GT;".length();

				int pipeindex = line.indexOf("|", startAt);
				if (pipeindex == -1) {
					return readRecordStart(this.reader);
				} else if (pipeindex != -1) {
					// The text between the escaped ">" and the first "|" must be at most three
					// characters and appear in this list. Otherwise the search recurses to the
					// next candidate line.
					String validStrings = "gigbembdbjsp"; //these strings should appear within this >, then only this is considered a valid fasta

					String shouldBeValidString = line.substring(startAt, pipeindex);

					if (shouldBeValidString.length() > 3 || validStrings.indexOf(shouldBeValidString) == -1) { //Valid Strings : gi|, gb|, emb|, dbj|, sp|
						return readRecordStart(this.reader);
					} else {
						return line;
					}
				}

			}
			//look for >> format  @ Peptide format
			if (line.toUpperCase(Locale.ENGLISH).indexOf(">>") != -1) {
				genbankFormat = false;
				startAt = line.toUpperCase(Locale.ENGLISH).indexOf(">>") + ">>".length();
			}

			// The returned line starts at the header keyword or just after the FASTA marker, so
			// leading HTML is cut off.
			if (startAt != -2)
				line = line.substring(startAt);

			if (!validFormat && startAt != -2)
				//in case we got valid format later on.
				validFormat = true;
		}
		if (!htmlFormat) {
			try {
				while (true) {
					line = reader.readLine();
					if (line == null
						|| line.trim().toUpperCase(Locale.ENGLISH).startsWith("LOCUS")
						|| line.trim().toUpperCase(Locale.ENGLISH).startsWith(">"))
						break;
				}
			} catch (EOFException ee) {
				// BufferedReader.readLine returns null at end of file, so this catch only applies
				// to a reader that throws instead.
				ee.printStackTrace();
				endOfFile = true;
				line = "";
			} catch (IOException ex) {
				ex.printStackTrace();
			}

		}

		return line;

	}

	/** Was this line a locus line? */
	private boolean isLocusLine(String line) {
		if (line == null)
			return false;
		else if (
			line.trim().toUpperCase(Locale.ENGLISH).startsWith("LOCUS")
				|| line.trim().toUpperCase(Locale.ENGLISH).startsWith(">"))
			return true;
		else
			return false;
	}

	/** Parse locus name from locus line */
	private String parseLocusName(String line) {
		String s = "";
		StringTokenizer scanner = new StringTokenizer(line);
		scanner.nextToken(); //skip past LOCUS string;
		s = scanner.nextToken();

		//Check if locus name is a hypertext link (e.g.,<A HREF="sdflsdf">AC14723</A>)
		// if so, take the accession number only.
		if (s.toUpperCase(Locale.ENGLISH).indexOf("<A") != -1) { //merge the href and accession no
			// For an anchored name the tokenizer switches to angle-bracket delimiters, skips the
			// tag text and keeps the link text.
			scanner.nextToken("<>");
			s = scanner.nextToken("<>");
		}

		return s;
	}

	private String parseOrganism(String line) {
		try {
			StringTokenizer scanner = new StringTokenizer(line, ";");
			line = scanner.nextToken();
			line = line.trim();
		} catch (Exception e) {
			e.printStackTrace();
			line = "";
		}
		return line;
	}

	private int parseGi(String line) {
		String s = "";

		int giNo = -1;

		String trimmed = line.trim();

		StringTokenizer scanner = new StringTokenizer(trimmed, ":");
		scanner.nextToken(); //skip past the GI label;		
		giNo = Integer.parseInt(scanner.nextToken());

		return giNo;
	}

	private String parseDefinition(String line) {
		String s = "";

		String trimmed = line.trim();
		// GenBank lines drop the first ten characters, the length of "DEFINITION". FASTA keeps the
		// text after the last ">". Apostrophes become spaces.
		if (genbankFormat)
			s = trimmed.replace('\'', ' ').substring("DEFINITION".length());
		else // FASTA FORMAT parse the DEFINICATION
			s = trimmed.replace('\'', ' ').substring(trimmed.lastIndexOf(">") + 1); // that is the only delimiter

		return s;
	}

	/**
	 * A single integer token is treated as a line number, not sequence. A leading number before
	 * other tokens is cut off before the check.
	 */
	private boolean isNucleotideSequence(String line) {
		boolean foundSeq = true;
		String originalLine = line; //there was deconstructive processing of (line)

		StringTokenizer scanner = new StringTokenizer(line);
		if (scanner.countTokens() > 0) {
			if (scanner.countTokens() == 1) {
				//if there is just 1 token, then could possibly be a line number		
				try {
					int i = Integer.parseInt(scanner.nextToken());
					//if this is a line number then this is not a sequence
					return false;
					//if not, then a NumberFormatException will be thrown
				} catch (NumberFormatException nfe) {
				}
			} //end if
			if (scanner.countTokens() > 1) {
				String maybeLineNo = scanner.nextToken();
				try {
					int i = Integer.parseInt(maybeLineNo);
					//must be a line number. Otherwise NumberFormatException would have been thrown
					line = line.substring(maybeLineNo.length());
				} catch (NumberFormatException nfe) {
					//maybe this is a sequence line
				}
			} //end if	

		} //end if
		line = line.toUpperCase(Locale.ENGLISH);
		String sPermissible = new String(" NATGC");
		int nLen = line.length();
		int j;
		for (int i = 0; i < nLen; i++) {
			j = sPermissible.indexOf(line.charAt(i));
			if (j == -1) {
				foundSeq = false;
				break;
			}
		} //end for 
		return foundSeq;
	} //end isNucleotideSequence

	private TextBuffer readSequenceLines() throws InvalidFileException {
		/* read sequence data from buffered reader
		*  it will end when it hits // or it is local file (!genbankFormat)
		* note: 1) text will be upper case  2) will strip whitespace
		*/
		String line = "";
		int startAt = -2; //start at this location in the line of text.

		//end of sequence marker
		String flag = "//";

		int ctChunks = 0;
		boolean keepReadingData = true; //when this gets set to false stop processing
		ctChunks = 0;
		long mem1 = 0;
		long mem2 = 0;
		byte[] b = null;

		int brac; // 1 for FASTA format

		brac = 0;
		if (!genbankFormat) // this means that it is in FASTA format
		brac = 1;

		switch (brac) {
			case 0 ://read in previous method NCBI Format
				while (keepReadingData) {

					try {
						line = reader.readLine();
						if (line == null)
							break;

						// GenBank sequence data runs up to the "//" terminator. Line numbers and
						// spaces are removed afterwards by normalizeSequence.
						if ((line.indexOf(flag)) != -1) {
							break;
						} else {
							//simply copy rest of the file verbatim 
							buffer.append(line);
						}
						ctChunks++;
					} catch (java.io.IOException ex) {
						ex.printStackTrace();
						return buffer;
					} catch (Exception ex) {
						throw new InvalidFileException();
					}
				} //end while
				break;
			case 1 : //read in new method for Fasta Format
				while (true) {
					try {

						line = reader.readLine();

						if (line == null)
							break;
						// A FASTA body ends at the next header, a "//" line, a blank line, or a
						// line containing "<" (text before the "<" is kept).
						if (line.trim().startsWith(">")) {
							// next sequence data has been read
							pendingLineBuffer.delete(0,pendingLineBuffer.length());
							pendingLineBuffer.append(line);
							pendingLine = true;
							break;
						} else
							if (line.indexOf(flag) != -1 || line.trim().length() == 0) {
								break;
							} else {
								if (line.indexOf("<") != -1) {
									buffer
										.append(
											line.substring(0, line.indexOf("<")));

									break;

								} else {
									buffer.append(line);
								}
							}

					} catch (java.io.IOException ex) {
						ex.printStackTrace();
						//stop processing data in file.
						return buffer;
					}
				} //end while
				break;
		} //end switch
//end for fasta format reading

		//make our revised sequence
		buffer = normalizeSequence(buffer);

		return buffer;
	}

	private SequenceRecord writeProxySequence(SequenceRecord currentRecord) throws IOException, InvalidFileException {
		String line = "";
		int startAt = -2; //start at this location in the line of text.

		//end of sequence marker
		String flag = "//";

		int ctChunks = 0;
		boolean keepReadingData = true; //when this gets set to false stop processing
		ctChunks = 0;
		long mem1 = 0;
		long mem2 = 0;
		byte[] b = null;

		int brac; // 1 for FASTA format
		int bases = 0;
		brac = 0;
		if (!genbankFormat) // this means that it is in FASTA format
		brac = 1;
		
		String currentAccessionNo = currentRecord.getAccessionNo();
		String fileSeparator = System.getProperty("file.separator");
		String uuid = System.getProperty("project.identifier");
		// Proxy files go under the working directory, in
		// ProxySequence/<project.identifier>/<accession>.fa.
		File tpath = new  File(System.getProperty("user.dir")+ fileSeparator + "ProxySequence" + fileSeparator + uuid);
		
		if (!tpath.exists() ) {
			tpath.mkdirs();
		}
		
		if(currentRecord.getAccessionNo()==null||currentRecord.getAccessionNo().equals("")){
			try {
				currentRecord.setAccessionNo(AppContext.itsSeqModule.getAccessionNo(AppContext.itsSeqModule.getCurrentSequenceId()));
				currentAccessionNo = currentRecord.getAccessionNo();
				currentAccessionNo = currentAccessionNo.replace('*',' ').trim();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} 
		//Write sequence to a temporary file
		File seqFile = new File(System.getProperty("user.dir")+ fileSeparator + "ProxySequence" + fileSeparator + uuid + fileSeparator + currentAccessionNo + ".fa");
		// The canonical path must stay inside the proxy directory, so an accession containing path
		// parts is rejected.
		if (!seqFile.getCanonicalPath().startsWith(tpath.getCanonicalPath() + File.separator)) {
			throw new InvalidFileException(SequenceBundle.getValue("FILE_INV_FORMAT"));
		}
		
		PrintWriter writer = new PrintWriter(new FileOutputStream(seqFile));
		
		//Write header
		writer.println(">" + currentRecord.getAccessionNo() + " " + currentRecord.getDefinition());

		switch (brac) {
			
			case 0 ://read in previous method NCBI Format
				while (keepReadingData) {

					try {
						line = reader.readLine();
						if (line == null)
							break;

						if ((line.indexOf(flag)) != -1) {
							break;
						} else {
								// Digits and whitespace are removed and the rest is uppercased, so
								// baseCount counts only the written characters.
								String tempStr = stripDigits(line).toUpperCase();
								writer.print(tempStr);
								bases = bases + tempStr.length();
						}
						ctChunks++;
					} catch (java.io.IOException ex) {
						ex.printStackTrace();
						break;
					} catch (Exception ex) {
						throw new InvalidFileException();
					}
				} //end while
				break;
			case 1 : //read in new method for Fasta Format
				while (true) {
					try {

						line = reader.readLine();

						if (line == null)
							break;
						if (line.trim().startsWith(">")) {
							// next sequence data has been read
							pendingLineBuffer.delete(0,pendingLineBuffer.length());
							pendingLineBuffer.append(line);
							pendingLine = true;
							break;
						} else
							if (line.indexOf(flag) != -1 || line.trim().length() == 0) {
								break;
							} else {
								if (line.indexOf("<") != -1) {
									String tempStr = stripDigits(line.substring(0, line.indexOf("<"))).toUpperCase();
									writer.print(tempStr);
									bases = bases + tempStr.length();
									break;
									
								} else {
									String tempStr = stripDigits(line).toUpperCase();
									writer.print(tempStr);
									bases = bases + tempStr.length();									
								}
							}

					} catch (java.io.IOException ex) {
						ex.printStackTrace();
						//stop processing data in file.
						break;
					}
				} //end while
				break;
		} //end switch
//end for fasta format reading

		writer.close();
		//base count to number of nucleotides
		
		currentRecord.setBaseCount(bases);
		// The record's comment holds the proxy file name. The sequence itself stays on disk.
		currentRecord.setComment(seqFile.getName());
		
		
		
		return currentRecord;
	} //end writeProxySequence

	private TextBuffer normalizeSequence(TextBuffer buffer) {
		StringTokenizer scanner;
		long maxToken, minToken; //useful for benchmarking

		maxToken = 0;
		minToken = 0;
		String line = null;
		try {
			// Digits and whitespace are delimiters, so "1 atgc atgc" becomes "ATGCATGC".
			scanner = new StringTokenizer(buffer.toString(), " 1234567890\t\n\r\f",false);
			buffer.clear();
			while (scanner.hasMoreTokens()) {
				line = scanner.nextToken().toUpperCase(Locale.ENGLISH);
				buffer.append(line);
			}
		} catch (OutOfMemoryError oe) {
			oe.printStackTrace();
		}
		return buffer;
	}

	/**	Sample method used to parse the features and qualifiers section.
	*     	Note : SnpRange Qualifiers are not supported.  
 	*/
	private List parseFeatures(String accessionNo) {
		List features = new ArrayList();
		Feature aFeature = null;
		try {
			String line = reader.readLine();

			int featureNo = 1;
			// Feature parsing stops at ORIGIN, so the reader is left positioned at the sequence
			// block that follows.
			while (line != null && (line.startsWith("ORIGIN") == false)) {

				if (line.trim().length() == 0) {
					line = reader.readLine();
					continue;
				}

				if (line.startsWith("BASE COUNT")) {
					line = reader.readLine();
					continue;
				}

				//handle special strange case where location spans multi-lines
				if (((line.indexOf("join") != -1) && (line.endsWith(")") == false))) {
					StringBuffer sb = new StringBuffer(line.trim());
					String temp = null;
					while (true) {
						temp = reader.readLine();
						sb.append(temp.trim());
						if (temp.endsWith(")"))
							break;
					}
					try {
						aFeature = parseFeature(sb.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					try {
						//locate the misc feature line first, then process its qualifiers
						if (line.indexOf("misc_feature") != -1) {
							if (line.indexOf("(") != -1 && line.indexOf(")") == -1) {
								// This skips wrapped location lines until a ")" appears, one line
								// per pass.
								while (reader.readLine().indexOf(")") == -1) {
								}
							}
							// The first line that is not a qualifier is left in line and is
							// handled as the next feature line by the continue below.
							while ((line = reader.readLine()).trim().startsWith("/")) {
								//comment is started here or qualifier is started
								String temp = null;
								int i = 0;
								if (line.indexOf("\"") != -1) {
									if (line.endsWith("\"")) {
										Qualifier qualifier = parseQualifier(line.trim());
										if (isReplaceQualifier(qualifier)) {
											aFeature.addQualifier(qualifier);
											aFeature.setVariationStr(line.trim().substring(line.trim().indexOf("=") + 1));
										}
									} else {
										boolean moreLines = true;
										int ctr = 1;
										StringBuffer sb = new StringBuffer();
										sb.append(line + System.getProperty("line.separator"));
										while (moreLines) {
											temp = reader.readLine();
											sb.append(temp + System.getProperty("line.separator"));
											if (temp.endsWith("\"")) {
												moreLines = false;

											} else {
												moreLines = true;
												ctr++;
											}
										}
										//stll to get the desired qualifier
										Qualifier qualifier = parseQualifier(sb.toString().trim());
										if (isReplaceQualifier(qualifier)) {
											aFeature.addQualifier(qualifier);
											String tmpStr = sb.toString().trim().replace(" ", "");
											aFeature.setVariationStr(tmpStr.substring(tmpStr.indexOf("=") + 1));
										}
										continue;
									}
								}
							}
							//the line after the qualifiers starts the next feature
							continue;

						} else {
							aFeature = parseFeature(line);
						}

					} catch (Exception e) {
						validFormat = false;
						e.printStackTrace();
					}
				}
				//feature parsed. Now set number
				aFeature.setFeatureNo(featureNo++);
				aFeature.setSeqNo(count);
				String featType = aFeature.getFeatureType().toUpperCase(Locale.ENGLISH);
				if ((featType.indexOf("VARIATION") != -1)
					|| (featType.indexOf("SNP") != -1)
					|| (featType.indexOf("GENE") != -1)
					|| (featType.indexOf("EXON") != -1)) {
					// Locations that reference another entry (they contain ":") get no bounds and
					// are never added to the list.
					if (aFeature.getLocationDescription().indexOf(":") == -1) {
						int[] range = parseLocationBounds(aFeature.getLocationDescription());
						aFeature.setStartPos(range[0]);
						aFeature.setEndPos(range[1]);
					}
				}

				//read the qualifier lines
				while ((line = reader.readLine()).trim().startsWith("/")) {
					//yes,, we are at a qualifier
					Qualifier qualifier = null;
					String temp = null;
					int i = 0;
					if (line.indexOf("\"") != -1) {
						if (line.endsWith("\"")) {
							qualifier = parseQualifier(line.trim());

							if (isReplaceQualifier(qualifier)) {
								aFeature.addQualifier(qualifier);
								aFeature.setVariationStr(line.trim().substring(line.trim().indexOf("=") + 1));
							}
							continue;
						}

						boolean moreLines = true;
						int ctr = 1;
						StringBuffer sb = new StringBuffer();
						// Multi-line quoted values keep their line breaks until the closing quote.
						// The variation string then has all spaces removed.
						sb.append(line + System.getProperty("line.separator"));
						while (moreLines) {
							temp = reader.readLine();
							sb.append(temp + System.getProperty("line.separator"));
							if (temp.endsWith("\"")) {
								moreLines = false;

							} else {
								moreLines = true;
								ctr++;
							}
						}
						//stll to get the desired qualifier
						qualifier = parseQualifier(sb.toString().trim());

						if (isReplaceQualifier(qualifier)) {
							aFeature.addQualifier(qualifier);
							String tmpStr = sb.toString().trim().replace(" ", "");
							aFeature.setVariationStr(tmpStr.substring(tmpStr.indexOf("=") + 1));
						}
					}

				} //end while

				featType = aFeature.getFeatureType().toUpperCase(Locale.ENGLISH);
				// Variation and SNP features are kept only when they carry a replace qualifier.
				// CDS, exon and gene features are kept regardless.
				if ((((featType.indexOf("VARIATION") != -1) || (featType.indexOf("SNP") != -1))
					&& (!aFeature.getQualifiers().isEmpty()))
					|| ((featType.indexOf("CDS") != -1) || (featType.indexOf("EXON") != -1))) {
					if (aFeature.getLocationDescription().indexOf(":") == -1) {
						features.add(aFeature);
					}
				} else if (featType.indexOf("GENE") != -1) {
					if (aFeature.getLocationDescription().indexOf(":") == -1) {
						features.add(aFeature);
					}
				}

			} //end while
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return features;
	}

	
	/** stub for saving features to database. 
 	*/
	public void saveFeatures(List features) {

		try {
			// Features are passed to both the bulk call and then one call per feature.
			DataAccess.getInstance().addFeatures(features);
			
			for (int i = 0; i < features.size(); i++) {
				Feature aFeature = (Feature) features.get(i);
				
				DataAccess.getInstance().addFeature(aFeature);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private Qualifier parseQualifier(String line) {
		int brac; // whether the line contains a hyperlink
		String name = "";
		String value = "";
		brac = 0;
		if (line.toUpperCase(Locale.ENGLISH).indexOf("<A HREF") != -1)
			brac = 1;

		switch (brac) {
			case 0 : //read in previous method NCBI Format          
				StringTokenizer scanner = null;
				scanner = new StringTokenizer(line, "/=\"");
				try {
					name = scanner.nextToken().trim();

					/* Programming changed to take care of MNPs*/
					value = scanner.nextToken().trim(); //only the first token is needed

					// A replace value of "-", or one longer than one character, collapses to a
					// single marker: "N" for an all-nucleotide string and "-" otherwise. A leading
					// "-" first becomes "N", which then passes as a nucleotide string.
					if (name.indexOf("replace") != -1 && (value.equals("-") || value.length() > 1)) {
						if (value.equals("-")) {
							value = "N";
						}
						if (isNucleotideString(value))
							value = "N";
						else
							value = "-";
					}

					// For multi-allele replace values the later tokens are scanned, and the last
					// single-base token wins. Once the value is "N", scanning stops.
					if (name.indexOf("replace") != -1 && !value.equals("-")) { // this is programmed to handle MNPs
						while (scanner.hasMoreTokens()) {
							if (value.equals("N"))
								break;
							String temp = scanner.nextToken().trim();
							if (temp.length() == 1 && NUCLEOTIDE_CHARS.indexOf(temp.charAt(0)) != -1)
								value = temp;
							if (temp.equals("-") || temp.length() > 1) {
								if (temp.equals("-")) {
									value = "N";
								}
								if (isNucleotideString(temp))
									value = "N";
								else
									value = "-";
							}
						}
					}

				} catch (NoSuchElementException nsee) {

				}
				break;
			case 1 : //read in new method for Htm Format
				// The HTML form takes the name between the first '/' and the first '=', and the
				// value as the text just before the first closing anchor tag.
				name = line.substring(line.indexOf('/') + 1, line.indexOf('='));
				int st = line.toUpperCase(Locale.ENGLISH).indexOf("</A>");
				int ed = line.lastIndexOf('>', st + 1);

				value = line.substring(ed + 1, st);
				break;
		}

		Qualifier qualifier = new Qualifier();
		qualifier.setName(name.trim());
		qualifier.setValue(value.trim().toUpperCase(Locale.ENGLISH));

		return qualifier;
	}

//what note sure that this method fully works.!

	public static String extractSequence(String locationDesc, String sequence) {

		// The key is the alphabet, so the extracted "sequence" is a run of letters whose positions
		// reflect the location. For example, "3..5" yields "cde".
		String myKey = "abcdefghijklmnopqrstuvwxyz";
		int formatType = PLAIN;
		String fullSeq = "";
			
		//check if there is a join somewhere in here
		if (locationDesc.indexOf("join") != -1) {
			formatType = JOIN;
		} else if (locationDesc.indexOf("complement") != -1) {
			formatType = COMPLEMENT;
		} else if (locationDesc.indexOf(":") != -1) {
			formatType = COLON_FORM;
		} else if (locationDesc.indexOf("..") == -1) {
			formatType = SINGLE_POSITION;
		}
		
		StringBuffer mySeq = new StringBuffer();
		
		int count = 0;
		switch (formatType)	{
			case JOIN :
				String repStr = locationDesc.substring(locationDesc.indexOf("join") + "join".length());
	
				String delimiters = new String("(),");
				StringTokenizer st = new StringTokenizer(repStr, delimiters);
	
				String strThis = "";
				String strThisTrimed = "";
				int i = 0;
				while (st.hasMoreTokens()) {
					try {
						strThis = st.nextToken();
						
						strThisTrimed = strThis.toUpperCase(Locale.ENGLISH);
						boolean valid = true;
						// In a join, tokens that start with a letter are copied as literal bases
						// only when every character is in ATGCN. All other tokens are treated as
						// ranges.
						if (Character.isLetter(strThisTrimed.charAt(0))) {
							for (int k = 0; k < strThisTrimed.length(); k++) {
								if (("ATGCN").indexOf(strThisTrimed.charAt(k)) == -1) {
									valid = false;
									break;
								}
							}
							if (valid) {
								mySeq.append(strThis);
							};
						} else {
							mySeq.append(extractRange(strThis, myKey));						
						}
						
					} catch (NoSuchElementException nse) {
						nse.printStackTrace();
					}
				}

				break;
			case PLAIN :
				 mySeq.append(extractRange(locationDesc, myKey));
				break;
			case COMPLEMENT :				
				// This substring drops only the length of the word "complement" from the front, so
				// the description must begin with that word.
				mySeq.append(
					extractRange(
						locationDesc.substring("complement".length()),
						myKey));
				break;
			case COLON_FORM :
				int colpos = locationDesc.indexOf(":");
				mySeq.append(extractRange(locationDesc.substring(colpos + 1), myKey));
				break;
			case SINGLE_POSITION :
				boolean isInt = isInteger(locationDesc);
				
				if (isInt) {
					int intPos = Integer.parseInt(locationDesc);
					// A single 1-based position maps to index intPos-1, so position 1 returns the
					// first character of the key.
					mySeq.append(myKey.charAt(intPos-1));
				} else {
					try {
						StringTokenizer sc = new StringTokenizer(locationDesc,"().^");
						sc.nextToken();
						int intLoc = Integer.parseInt(sc.nextToken());
						mySeq.append(myKey.charAt(intLoc-1));
						
					} catch (NoSuchElementException nse) {
						nse.printStackTrace();
					}
				}
				break;			
			default:
				break;
		}
		
		return mySeq.toString();
	}

	private static String extractRange(String seq, String key) {
		String strThis = "";
		String strThisTrimed = "";
		boolean valid = true;
		int i = 0, k = 0;
		int pos = -1;
		StringBuffer sb = new StringBuffer();
		int mode = 0;
	
		// This uses the same classification as parseLocationBounds, but without the complement and
		// join handling. extractSequence strips those before calling here.
		if ((pos = seq.indexOf("..")) != -1)	{
			boolean specialCase = true;
			if (seq.indexOf('.', pos + 2) != -1) specialCase = false;
			if (seq.lastIndexOf('.', pos - 1) != -1) specialCase = false;
			if (seq.indexOf('^', pos + 2) != -1) specialCase = false;
			if (seq.lastIndexOf('^', pos - 1) != -1) specialCase = false;
			if (specialCase) mode = PLAIN_SPAN;
		}
		
		//another special case
		if (mode != PLAIN_SPAN) {
			if (seq.indexOf('^') != -1) {
				mode = CARET_POSITION;
			} else if (seq.indexOf('.') != -1) {
				mode = DOT_RANGE;
			}
		}

		try {
			switch (mode) {
				case PLAIN_SPAN :	
					pos = 0;						
					String delimiters = new String(".<>()");
					StringTokenizer sc = new StringTokenizer(seq, delimiters);
					String firstP = sc.nextToken();
					String lastP = sc.nextToken();
					// Locations are 1-based and inclusive, so "3..5" becomes key.substring(2, 5):
					// the start drops by one and the end is kept, giving three characters.
					return key.substring(Integer.parseInt(firstP)-1,Integer.parseInt(lastP));
				case DOT_RANGE :
					pos = seq.indexOf("..");
					if (pos != -1)
					{
						String posStart = seq.substring(0,pos);
						String posEnd = seq.substring(pos+2);
						// Only the start is shifted to 0-based; the end stays as given because
						// substring treats its end index as exclusive. For "10..12" this gives
						// substring(9, 12).
						int start = parseStart(posStart)-1;
						int end = parseEnd(posEnd);
						return key.substring(start,end);
					} else	{
						StringTokenizer sc2 = new StringTokenizer(seq,"(.)");
						sc2.nextToken();						
						int theLoc = Integer.parseInt(sc2.nextToken());
						char c = key.charAt(theLoc-1);
						return key.substring(theLoc-1,theLoc);
					}
				case CARET_POSITION :	
					pos = seq.indexOf("..");
					if (pos != -1) {
						String posStart = seq.substring(0,pos);
						String posEnd = seq.substring(pos+2);
						int start = parseStart(posStart)-1;
						int end = parseEnd(posEnd);
						return key.substring(start,end);						
					}
					else {
						StringTokenizer sc2 = new StringTokenizer(seq,"(^)");
						sc2.nextToken();						
						int theLoc = Integer.parseInt(sc2.nextToken());
						return key.substring(theLoc-1,theLoc);						
					}
			}
		} catch (NoSuchElementException nse) {
			nse.printStackTrace();
		}
		
		// This is reached only when no mode matched or a token was missing, and in that case it
		// returns the empty string.
		return sb.toString();
	}
	/**
	 * This is where all the different XXXX..YYYY locations get sorted out
	 */
	private static int[] parseLocationBounds(String locationDesc) {
		String facKey = "";
		String repStr = "";
		int[] range = new int[2];
		int formatType = NONE;
		int joinSize = 0;
		int pos = -1;
		
		// A span counts as plain only when ".." is the only dot pair and no caret appears on
		// either side. Anything else falls through to the caret or dot forms below.
		if ((pos = locationDesc.indexOf("..")) != -1) {
			boolean specialCase = true;
			if (locationDesc.indexOf('.', pos + 2) != -1)
				specialCase = false;
			if (locationDesc.lastIndexOf('.', pos - 1) != -1)
				specialCase = false;
			if (locationDesc.indexOf('^', pos + 2) != -1)
				specialCase = false;
			if (locationDesc.lastIndexOf('^', pos - 1) != -1)
				specialCase = false;
			if (specialCase == true)
				formatType = PLAIN_SPAN;
		}

		if (formatType != PLAIN_SPAN)		{
			if (locationDesc.indexOf('^') != -1)
				formatType = CARET_POSITION;
			else if (locationDesc.indexOf('.') != -1)
				formatType = DOT_RANGE;
		}

		// Complement wins over the earlier dot/caret classification. Only the leading "complement"
		// keyword is cut off, and the rest is read as a plain span with brackets as delimiters.
		if ((pos = locationDesc.indexOf("complement")) != -1) {
			locationDesc = locationDesc.substring("complement".length());
			formatType = PLAIN_SPAN;
		}

		// A join is checked last, so it overrides both the complement and the dot/caret forms.
		if ((pos = locationDesc.indexOf("join")) != -1)
			//check if there is a join somewhere in here
			formatType = JOIN;

		try {

			switch (formatType) {
				case PLAIN :
					return range;
				case JOIN :

					String tmpStr = locationDesc.substring(locationDesc.indexOf("join") + "join".length());

					String delimiters = new String(".(),");
					StringTokenizer sc = new StringTokenizer(tmpStr, delimiters);
					String[] repStr1 = new String[sc.countTokens()];
					int i = 0;

					while (sc.hasMoreTokens()) {
						try {
							repStr1[i++] = sc.nextToken();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The bounds of a join are taken from the first and last tokens only. For
					// "join(45..180,324..503)" this gives {45, 503}.
					String firstP = repStr1[0];
					String lastP = repStr1[repStr1.length - 1];

					range[0] = Integer.parseInt(firstP);
					range[1] = Integer.parseInt(lastP);

					return range;

				case PLAIN_SPAN :
					pos = 0;
					// The escaped HTML angle brackets are listed character by character.
					// StringTokenizer treats each character of this string as a separate
					// delimiter, so the letters l, g, t and ';' also split tokens.
					String delimiters1 = new String(".<>()&lt;&gt;");
					StringTokenizer sc1 = new StringTokenizer(locationDesc, delimiters1);

					String firstP1 = sc1.nextToken();
					String lastP1 = sc1.nextToken();
					range[0] = Integer.parseInt(firstP1);
					range[1] = Integer.parseInt(lastP1);

					return range;

				case DOT_RANGE :

					pos = locationDesc.indexOf("..");
					if (pos != -1) {
						String posStart = locationDesc.substring(0, pos);
						String posEnd = locationDesc.substring(pos + 2);
						int start = parseStart(posStart);
						int end = parseEnd(posEnd);
						range[0] = start;
						range[1] = end;
						return range;
					} else {
						StringTokenizer sc2 = new StringTokenizer(locationDesc, "(.)");
						String theLoc = sc2.nextToken();
						theLoc = sc2.nextToken();
						// A between-bases location like "(12.13)" keeps the second number as the
						// end and stores one less as the start, giving the range {11, 12}.
						range[0] = Integer.parseInt(theLoc) -1;
						;
						range[1] = Integer.parseInt(theLoc);
						return range;
					}
				case CARET_POSITION :
					pos = locationDesc.indexOf("..");
					if (pos != -1)				{
						String posStart = locationDesc.substring(0, pos);
						String posEnd = locationDesc.substring(pos + 2);
						int start = parseStart(posStart);
						int end = parseEnd(posEnd);
					
						range[0] = start;
						range[1] = end;
						return range;
					} else	{
						StringTokenizer sc2 = new StringTokenizer(locationDesc, "(^)");
						String theLoc = sc2.nextToken();
						theLoc = sc2.nextToken();
						// Same rule as the dot form: for "12^13" the second token, 13, becomes the
						// end and 12 the start.
						range[0] = Integer.parseInt(theLoc) -1;
						;
						range[1] = Integer.parseInt(theLoc);
						return range;
					}
				case NONE :
						
					// With no dots or carets the description must be a bare integer. The start and
					// end are then equal, so "940" becomes {940, 940}.
					int loc = Integer.parseInt(locationDesc);
					range[0] = loc;
					range[1] = loc;
					return range;
			}
		} catch (NoSuchElementException nse) {
			nse.printStackTrace();
		}

		return range;
	}
	
	/**
	 * This returns the first number of a range such as "45..180" as 45. The second number is only
	 * checked for being numeric.
	 */
	private static int parseFirstPosition(String str) {		
		int pos = 0;
		try {
			String delimiters = new String(".<>");
			
			StringTokenizer st = new StringTokenizer(str, delimiters);
			
			String s = st.nextToken();
			pos = Integer.parseInt(s);
			
			String e = st.nextToken();			
			Integer.parseInt(e);
			
		} catch (NoSuchElementException nse) {
			nse.printStackTrace();
		}
		
		return pos; 
	}

		
	/**
	 * Parse the  Feature line.  
	 * Example :      mRNA                complement(join(45..180,324..503,1600..1869))
	 */
	private Feature parseFeature(String line) {
		int brac; // whether the line contains a hyperlink
		String type = "";
		String loc = "";
		brac = 0;
		if (line.toUpperCase(Locale.ENGLISH).indexOf("<A HREF") != -1)
			brac = 1;

		switch (brac) {
			case 0 : //read in previous method NCBI Format
				StringTokenizer st = new StringTokenizer(line);
				if (st.hasMoreTokens())
					type = st.nextToken();
				if (st.hasMoreTokens())
					loc = st.nextToken();
				break;
			case 1 : //read in HTML format
				int i = 0, j = 0;
				int st1 = line.toUpperCase(Locale.ENGLISH).indexOf("</A>");
				// For HTML feature lines the type is the anchor text, and the location is whatever
				// follows the closing anchor tag.
				type = line.substring(line.lastIndexOf('>', st1 + 1) + 1, st1);
				loc = line.substring(st1 + "</A>".length());
				loc.trim();
				break;
		}

		Feature feature = new Feature();
		// "variation" is renamed "Snp"; convertSnpFeatures relies on that exact string.
		if (type.trim().equalsIgnoreCase("VARIATION")) {
			feature.setFeatureType("Snp");
		} else {
			feature.setFeatureType(type.trim());
		}
		feature.setLocationDescription(loc.trim());
		return feature;
	}

	//some examples of locations are 45..180 and <1..888. parse start portion.
	private static int parseStart(String line) {
		String delimiters = "().^";
		//Modified to take care of location like 940
		if (isInteger(line)) {
			return Integer.parseInt(line);
		}

		int start = 0;
		try {
			StringTokenizer st = new StringTokenizer(line, delimiters);
			// The text before the first delimiter is skipped, so "<1" style prefixes are not read
			// as the start. If parsing fails, the start stays 0.
			st.nextToken(); // skip past feature type and this should be the location description
			start = Integer.parseInt(st.nextToken());
		} catch (NoSuchElementException nse) {
			nse.printStackTrace();
		} catch (NumberFormatException ne) {
			ne.printStackTrace();
		}

		return start;
	} //end parseStart

	private static int parseEnd(String line)	{
		String delimiters = "().^";
		
		//Modified to take care of location like 940
		if (isInteger(line)) {
			return Integer.parseInt(line);
		}

		int end = 0;
		try {
			StringTokenizer st = new StringTokenizer(line, delimiters);
			end = Integer.parseInt(st.nextToken());
		} catch (NoSuchElementException nse) {
			nse.printStackTrace();
		} catch (NumberFormatException ne) {
			ne.printStackTrace();
		}

		return end;
	}

	private static boolean isInteger(String line) {
		boolean isInt = true;
		try {
			int pos = Integer.parseInt(line);
		} catch (NumberFormatException ne) {
			isInt = false;
		}
		return isInt;
	}

	/**
	 * Only replace qualifiers whose normalised value is exactly one base from NUCLEOTIDE_CHARS are
	 * kept on a feature.
	 */
	private boolean isReplaceQualifier(Qualifier q) {
		boolean isTrue = false;
		if ((q.getName().indexOf("replace") != -1)
			&& (q.getValue().length() == 1)
			&& (NUCLEOTIDE_CHARS.indexOf(q.getValue().charAt(0)) != -1)){
			isTrue = true;
		}
		return isTrue;
	}

//Modified to handle tabs and spaces
	private String stripDigits(String line) {
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(line, "0123456789 \t\n\r\f", false);

		while (st.hasMoreTokens()) {
			sb.append(st.nextToken());
		}

		return sb.toString();
	}

	public static void runDemo(String[] args) {
		String fileName = "C:\\Seqences\\L22214.htm";
		BufferedReader reader = null;
		try {

			reader = new BufferedReader(new FileReader(fileName));
			// Source type 1 and frame type 1 read the sequence into memory, not into proxy files.
			List records = new SequenceParser(reader).readRecords(1,1);
			for (int i = 0; i < records.size(); i++) {
				SequenceRecord record = (SequenceRecord) records.get(i);
				List features = (List) record.getFeatures();
				int fno = 0;
				for (int j = 0; j < features.size(); j++) {
					Feature myFeat = (Feature) features.get(j);
					if (myFeat.getFeatureType().equals("exon")) {
						fno++;
						int[] range = parseLocationBounds(myFeat.getLocationDescription());
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 *  Convert SNP features to SNP records
	 */
	public void convertSnpFeatures(SequenceRecord currentRecord) {
		List snps = new ArrayList();
		//Get the features list from the main record
		List quals;

		List features = currentRecord.getFeatures();
		Feature aFeature;
		boolean baseSnp = true;
		for (Iterator iter = features.iterator(); iter.hasNext();) {
			aFeature = (Feature) iter.next();
			// This matches the exact type string "Snp", which parseFeature assigns to any
			// "variation" feature.
			if (aFeature.getFeatureType().equals("Snp")) {
				SnpRange aSnp = new SnpRange();

				// The positions come from parseLocationBounds in parseFeatures. They stay zero
				// when the location contains a colon or the type did not match there.
				aSnp.setStartPos(aFeature.getStartPos());
				aSnp.setEndPos(aFeature.getEndPos());
				//Check if there is a variation String
				if (aFeature.getVariationStr() != null) {
					//Check if the snp value is a /-/ string. could be a DIP
					if (aFeature.getVariationStr().indexOf("/") != -1) {
						//snp allele is a one of the many possible strings
						if (aFeature.getVariationStr().indexOf("-") != -1) {
							//Dip has only two values, "base /-"
							if (aFeature.getVariationStr().indexOf("/") != aFeature.getVariationStr().lastIndexOf("/")) {
								aSnp.setFeatureType("Mixed");
							} else {
								aSnp.setFeatureType("DIP");
							}

						} else {
							if (aFeature.getStartPos() == aFeature.getEndPos()) {
								aSnp.setFeatureType("Snp");
							} else {
								aSnp.setFeatureType("MNP");
							}

						}
					} else { //We don't know the value, just know the positions
						if (aFeature.getStartPos() == aFeature.getEndPos()) {
							//Acceptable
							aSnp.setFeatureType("Snp");
						} else {
							//Remove the Feature.
							iter.remove();
							continue;
						}
					}
				} else {
					//Check if the start and end positions are eqaul
					if (aFeature.getStartPos() == aFeature.getEndPos()) {
						aSnp.setFeatureType("Snp");
					} else {
						iter.remove();
						continue;
					} //end else-if
				} //end-else if

				//Extract the original Base
				if (aSnp.getFeatureType().equals("MNP")) {
					// Positions are 1-based. An MNP takes start..end inclusive, while the other
					// types take only the base at the start position.
					aSnp.setFeatureKey(currentRecord.getSequence().substring(aFeature.getStartPos() - 1, aFeature.getEndPos()));
				} else {
					aSnp.setFeatureKey(currentRecord.getSequence().substring(aFeature.getStartPos() - 1, aFeature.getStartPos()));
				}
				String gi;
				//value of the first qualifier
				String facility = ((Qualifier) aFeature.getQualifiers().get(0)).getValue();
				//Do for Snp Type
				if (aSnp.getFeatureType().equals("Snp")) {
					if (aFeature.getVariationStr().indexOf("-") != -1) {
						iter.remove();
						continue;
					} else { //check the number of alleles
						// A single slash means two alleles. The stored allele pair is then the
						// reference base from the sequence plus the first qualifier value, as in
						// "A/G".
						if (aFeature.getVariationStr().indexOf("/") == aFeature.getVariationStr().lastIndexOf("/")) {
							aSnp.setComment(aSnp.getFeatureKey() + "/" + facility);
							aSnp.setBaseSequence(aSnp.getFeatureKey() + "/" + facility);
						} else {
							String tmp = aFeature.getVariationStr().substring(1, aFeature.getVariationStr().length() - 1);
							// The first and last characters (the surrounding quotes) are removed,
							// and the slashes and dashes are dropped, before the bases are
							// checked. So "a/g" in quotes is checked as "ag".
							boolean checkString = isNucleotideString(aFeature.getVariationStr().substring(1, aFeature.getVariationStr().length() - 1).replace("/", "").replace("-", ""));
							if (checkString == false) {
								iter.remove();
								continue;
							}
							aSnp.setComment(tmp); //Just set the comment
							aSnp.setBaseSequence(tmp); //or just set it
						}
						// Only the first qualifying Snp in a record is flagged as the base SNP;
						// every later one gets false.
						aSnp.setFlagged(baseSnp); //Is it a base snp or not.
						baseSnp = false; //reset
					}

				} else {
					// A dash in the second-to-last position means the last allele is a deletion,
					// just before the closing quote. Such features are dropped.
					if (aFeature.getVariationStr().indexOf("-") == aFeature.getVariationStr().length() - 2) {
						iter.remove();
						continue;
					}
					String tmp = aFeature.getVariationStr().substring(1, aFeature.getVariationStr().length() - 1);
					boolean checkString = isNucleotideString(aFeature.getVariationStr().substring(1, aFeature.getVariationStr().length() - 1).replace("/", "").replace("-", ""));
					if (checkString == false) {
						iter.remove();
						continue;
					}
					aSnp.setComment(tmp); //Just set the comment
					aSnp.setBaseSequence(tmp); //or just set it				
					aSnp.setFlagged(false); //IT is a Dip
				} //end -if
				// Features that are not of type Snp are removed from the record's feature list,
				// but their SnpRange is still added to the annotations.
				if (!aSnp.getFeatureType().equals("Snp")) {
					iter.remove();
				}
				quals = new ArrayList();
				quals.add(facility);
				aSnp.setQualifiers(quals);

				snps.add(aSnp);

			} //end if
		} // end for
		currentRecord.setAnnotations(snps);
	}

	/**
	 * Empty input gives true, because the count of zero matches the length of zero.
	 */
	private boolean isNucleotideString(String tmp) {
		boolean value = false;
		int ctr = 0;
		if (tmp.length() > 0) {
			for (int i = 0; i < tmp.length(); i++) {
				if (NUCLEOTIDE_CHARS.indexOf(tmp.charAt(i)) != -1) {
					ctr++;
				}
			}
		}
		if (ctr == tmp.length())
			value = true;
		return value;
	}

}
