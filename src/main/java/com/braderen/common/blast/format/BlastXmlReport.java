/*
 * Parses a BLAST XML output file into one CHomologySeq per hit, each carrying HomologyRegion
 * entries for its HSPs, and writes an HTML report of the same results into a TextBuffer. The
 * constructor stores the file path, a request id cut from the file name, the database label and
 * the program type from the settings. buildReport fills the sequences and summaries lists and the
 * HTML in one pass. getSummaries runs buildReport, then checkRegions sets each region's
 * shown/hidden flag from the settings' filters, then drops hits whose region list is empty. The
 * getters return whatever the last run left in the shared fields.
 */
package com.braderen.common.blast.format;

import com.braderen.common.blast.BlastBundle;
import com.braderen.common.blast.data.BlastSettings;
import com.braderen.common.blast.data.CHomologySeq;
import com.braderen.common.blast.data.HomologyRegion;
import com.braderen.common.general.data.TextBuffer;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.oligoproject.QueryBundle;
import com.braderen.oligoproject.app.AppContext;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All parse results live in instance fields that buildReport replaces and checkRegions and
 * getSummaries then modify, with no synchronization between them.
 */
public class BlastXmlReport  {

	// set the default blast type execution
	private int blastType = 1;
	public static final String NOT_SUPPORTED_FORMAT = "NOT_SUPPORTED_FORMAT";
	/**
	 * Stays 0 until getSummaries copies blastType into it.
	 */
	private int resultType;

    private BlastSettings options; 

	/**
	 * Caps the summaries list at three entries per report.
	 */
	private final int maxDescriptions = 3;

	/**
	 * Holds at most maxDescriptions entries for hits, or the single bundle message added when the
	 * file has no Hit elements.
	 */
	private List summaries = new ArrayList();
	// one CHomologySeq per hit
	private List sequences = new ArrayList();  
	
	private final int statusError = 0;
	private final int statusOk = 1;
	private Document dom1;
	private NodeList hitNodes;
	private DocumentBuilderFactory factory;
	private DocumentBuilder builder; 
	
	/**
	 * Path of the XML file; it is read again on every buildReport call, so the file must still
	 * exist then.
	 */
	private String m_OutputFile = null;
	/**
	 * Null until the first buildReport; each call replaces it with a new buffer.
	 */
	private TextBuffer html;
	private String mRequestId;
	private String mDatabase;; 
	/**
	 * Creates a new instance of BlastXmlReport
	 */
	public BlastXmlReport(String outputFile, BlastSettings b, String database) {
		// The request id is the file name without its directory and its ".xml" ending, e.g.
		// "/out/ABC123.xml" with separator "/" gives "ABC123"; if either marker is absent it stays
		// null and no RID line is written.
		m_OutputFile = outputFile;
		if ( m_OutputFile.lastIndexOf( System.getProperty( "file.separator" ) ) != -1 &&
			m_OutputFile.lastIndexOf(".xml") != -1 ) 
			mRequestId = m_OutputFile.substring(m_OutputFile.lastIndexOf(System.getProperty("file.separator"))+1 , m_OutputFile.lastIndexOf(".xml"));

		mDatabase = database;
		options = b;  
		// options is dereferenced here and in checkRegions, so a null BlastSettings fails at
		// construction.
		blastType = options.getProgramType(); 
	}
    
    /**
     * Re-parses the file on every call, so calling it twice rebuilds the lists and HTML from
     * scratch and reapplies the filters.
     */
    public List getSummaries() {
    	resultType = blastType; 
    	buildReport();
		checkRegions();
		// Runs after checkRegions and after the HTML was built, so hits dropped here disappear
		// from getSequences but still appear in getHtml.
		for ( Iterator i = sequences.iterator(); i.hasNext(); ) {
			 if( ((CHomologySeq)i.next()).getHomologyRegionList().isEmpty()) {
			 	 i.remove();
			 } 
		 }    
    	return summaries;
    }
    
	/**
	 * Sets each region's checked flag from the settings; when neither the e-value nor the identity
	 * filter is selected, or both are selected with a condition value other than 0 or 1, the flag
	 * set by buildReport is kept unless the full-length filter below hides it.
	 */
	private void checkRegions() {
        for(int cn = 0; cn < sequences.size(); cn++)
        {
		 	// For program types 1, 2 and 3 the hit-level flag is set to true; the hit's e-value
		 	// text is parsed the same way as a region's below.
		 	if ( blastType == 3 ||
	   				blastType == 1 ||
	   				blastType == 2
	   	      ) {
	   				CHomologySeq cHomologySeq = (CHomologySeq) sequences.get(cn);
			   
	   				double tmpE = 0d;
	   				try	{
	   					// A hit e-value that fails to parse and does not start with 'e' leaves
	   					// tmpE at 0.
	   					tmpE = Double.valueOf(cHomologySeq.getEValue()).doubleValue();
	   				} catch( NumberFormatException na ) {
	   					if ( cHomologySeq.getEValue().indexOf('e') == 0 ) {
	   						tmpE = Double.valueOf("1" + cHomologySeq.getEValue()).doubleValue();
	   					}
	   				}
	   				
	   				float tmpI = cHomologySeq.getIdentities();
	   				cHomologySeq.setChecked(true);
		 	  }
		   	  CHomologySeq cHomologySeq = (CHomologySeq) sequences.get(cn);
		 	  List list = cHomologySeq.getHomologyRegionList();
		 	  for ( Iterator i = list.iterator(); i.hasNext(); ) {
		 	  	HomologyRegion homologyRegion = (HomologyRegion) i.next();
		 	  	// If the text neither parses nor starts with 'e', eval stays 0 and is compared to
		 	  	// the threshold as 0.
		 	  	double eval = 0d ;
			   	try	{
			   		eval = Double.valueOf(homologyRegion.getEVal());
			   	} catch( NumberFormatException na ) {
			   		// A region value such as "e-10" is read as 1e-10.
			   		if ( homologyRegion.getEVal().indexOf('e') == 0 ) {
			   			eval = Double.valueOf("1" + homologyRegion.getEVal());
			   		}
			   	}
			   	float percID = homologyRegion.getIdentities();

			   	/**
			   	 * The e-value filter and the percent identity filter may each be enabled or disabled.
			   	 */

			   	if ( options.isEValCondSelected() && options.isIValCondSelected() ) {
			   		// Condition 0 hides a region only when both tests hit, e.g. threshold e 1e-5
			   		// and identity 90: a region at 1e-10 and 95% is hidden, one at 1e-10 and 80%
			   		// is shown; condition 1 hides it when either test hits, so both of those are
			   		// hidden.
			   		if ( options.getThrshldCondVal() == 0 ) {
			   			// AND
				   		if ( eval <= options.getThrshldEVal() && percID > options.getThrshldIdenVal()  ) {
				   			// HSP is not displayed
				   			homologyRegion.setChecked(false);
				   		} else {
				   			// HSP is displayed
				   			homologyRegion.setChecked(true);
				   		}
			   		} else if ( options.getThrshldCondVal() == 1 ) {
			   			// OR
			   			if ( eval <= options.getThrshldEVal()  || percID > options.getThrshldIdenVal() ) {
			   				// HSP is not displayed
			   				homologyRegion.setChecked(false);
			   			} else {
			   				// HSP is displayed
			   				homologyRegion.setChecked(true);
			   			}
			   		}
			   	} else if ( options.isEValCondSelected() && !options.isIValCondSelected() ) {
			   		// With only the e-value filter on, a region is hidden when its e-value is at
			   		// or below the threshold and shown otherwise.
			   		if ( eval <= options.getThrshldEVal() ) {
			   			// HSP is not displayed
			   			homologyRegion.setChecked(false);
			   		} else {
			   			// HSP is displayed
			   			homologyRegion.setChecked(true);
			   		}
			   	} else if ( !options.isEValCondSelected() && options.isIValCondSelected() ) {
			   		// With only the identity filter on, a region is hidden when its percent
			   		// identity is strictly above the threshold, so a value equal to it stays
			   		// shown.
			   		if ( percID > options.getThrshldIdenVal() ) {
				   		// HSP is not displayed
				   		homologyRegion.setChecked(false);
				   	} else {
				   		// HSP is displayed
				   		homologyRegion.setChecked(true);
				   	}
			   	}
			   	/**
			   	 * Hide full-length, 100% identical alignments whose e-value is not zero.
			   	 */
			   	if ( options.isHomologyCondSelected() ) {
			   		int queryLength = 0;
			   		int alignmentLength =  0;
			   		// Length is taken on query coordinates, inclusive, e.g. from 1 to 20 gives 20.
			   		alignmentLength = homologyRegion.getToVal() - homologyRegion.getFromVal() + 1;
			   		queryLength = options.getQueryLength();
			   		
			   		// Despite its name this is not the region's gap count: it becomes 1 only when
			   		// the e-value text is exactly "0" or "0.0", which exempts that region from
			   		// being hidden here.
			   		int gapCount = 0;
			   		if ( homologyRegion.getEVal().equals(
			   				"0")|| homologyRegion.getEVal().equals("0.0")
			   			) {
			   			gapCount = 1;
			   		}
			   			
			   		// Only hides, never re-shows, so it overrides whatever the e-value and
			   		// identity filters decided; identity must be exactly 100.0, e.g. 20 identical
			   		// of 20 aligned.
			   		if ( alignmentLength == queryLength && homologyRegion.getIdentities() == 100 && gapCount == 0 ) {
			   			// HSP is not displayed
				   		homologyRegion.setChecked(false);
			   		}
			   	}
		 	  }
        }
	}

	private boolean addItem(List list, Object o) {
		list.add(o);
		return true;
	}
	
	/**
	 * Returns 0 until getSummaries has run.
	 */
	public int getResultType() {
		return resultType;
	}
    
    public List getSequences() {
    	return sequences;
    }
    
    /**
     * Reads the current thread's interrupt flag without clearing it.
     */
    private boolean isInterrupted() {
    	return Thread.currentThread().isInterrupted();
    }
	/**
	 * Parses the results in file m_OutputFile and assigns results to 
	 * lists summaries and sequences
	 * 
	 */
	public void buildReport()
	{
		// Becomes false only in the catch blocks below, which picks the error status section of
		// the HTML.
		boolean success = true;
		DecimalFormat df = new DecimalFormat("#.##");  
		// Fresh lists each call, so references from an earlier getSequences or getSummaries keep
		// the old data.
		summaries = new ArrayList();
		sequences = new ArrayList();
		
		html = new TextBuffer();
		html.append("<HTML><h1>Basic Local Alignment Search Tool</h1>");
		html.append("\n<head>");
		html.append("\n<STYLE TYPE='text/css'>");
		html.append("\n<!--");
		html.append("\nTD{font-family: Courier New, monospace; font-size: 10pt;}\n");
        html.append("\n.toprow{ background-color: #F0F8FF}\n");
        html.append("\n.tbl{ background-color:  white;  border:1px solid grey;  }\n");
        html.append("\n--->");
		html.append("\n</STYLE>");
		html.append("\n</head>");
		html.append("\n<body>");
		
		// setFeature throws ParserConfigurationException when the parser does not support a
		// feature; that is caught below and reported like any other parse failure.
		factory = DocumentBuilderFactory.newInstance();
		try
		{
			// do not resolve external entities or external DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
			//Using factory get an instance of document builder
			dom1 = builder.parse(new File(m_OutputFile));
 
			//parse using builder to get DOM representation of the XML file
			hitNodes = dom1.getElementsByTagName("Hit"); 
			
			// Each header value is the first child node of the first matching element,
			// HTML-escaped; missing elements or empty elements simply skip that line.
			NodeList nodeList = dom1.getElementsByTagName("BlastOutput_version");
			if(nodeList != null && nodeList.getLength() > 0) {
				Element el = (Element)nodeList.item(0);
				nodeList = el.getChildNodes();
				if(nodeList!= null && nodeList.getLength() > 0) {
					Node text = nodeList.item(0);
					html.append(new StringBuilder().append("\n<BR><B>").append(escapeHtml(text.getNodeValue())).append("</B>").toString());
				}
			}
			
			nodeList = dom1.getElementsByTagName("BlastOutput_reference");
			if(nodeList != null && nodeList.getLength() > 0) {
				Element el = (Element)nodeList.item(0);
				nodeList = el.getChildNodes();
				if(nodeList!= null && nodeList.getLength() > 0) {
					Node text = nodeList.item(0);
					html.append(new StringBuilder().append("\n<BR><BR>" +
					"<U>Reference</U>:<BR>").append(escapeHtml(text.getNodeValue())).toString());
				}
			}
			
			if ( mRequestId != null && mRequestId.length() > 0 ) {
				html.append(new StringBuilder().append("\n<BR><BR>RID: ").append(mRequestId).toString());
			}
			
			if ( mDatabase != null ) {
				html.append(new StringBuilder().append("\n<BR><BR><B>Database:</B> ").append(mDatabase).toString());
			}
			
			
			// The "Query= " label is followed directly by the length line when
			// BlastOutput_query-len is present.
			html.append("\n<BR><BR>Query= ");
			nodeList = dom1.getElementsByTagName("BlastOutput_query-len");
			if(nodeList != null && nodeList.getLength() > 0) {
				Element el = (Element)nodeList.item(0);
				nodeList = el.getChildNodes();
				if(nodeList!= null && nodeList.getLength() > 0) {
					Node text = nodeList.item(0);
					html.append(new StringBuilder().append("\n<BR><BR>" +
					"Length= ").append(escapeHtml(text.getNodeValue())).append("<BR><BR>").toString());
				}
			} 

			/**
			 * Checking if there are any hits for the query, in the database.
			 */
			if(hitNodes != null && hitNodes.getLength() > 0) {
			
				String tmp = null;
				/** CHomology sequence obj. for each sequence*/
				CHomologySeq cHomologySeq = null;
				/** Summary text for each hit */
				StringBuffer entrezURL = null;
				// getElementsByTagName returns elements only, so the node type check passes for
				// each Hit.
				for(int i = 0 ; i < hitNodes.getLength();i++) {
					//get the Hit
					Node node = hitNodes.item(i);
					if(node.getNodeType() == Node.ELEMENT_NODE) {
						cHomologySeq = new CHomologySeq(); 
						entrezURL = new StringBuffer();
					   // Hit_id node
						Element hit = (Element) node;
						// Each Hit must contain Hit_id, Hit_def, Hit_accession and Hit_len with a
						// text child; otherwise item(0) yields null and the NullPointerException
						// is not caught by the handlers below.
						Node childHitId = hit.getElementsByTagName("Hit_id").item(0).getChildNodes().item(0);
						tmp = childHitId.getNodeValue();
						cHomologySeq.setSeqReference(tmp);
						// The link is the text between "gi|" and "|ref", e.g. "gi|12345|ref|NM_1|"
						// gives "12345"; ids without both markers get no link.
						if ( tmp.indexOf("gi|") != -1 && tmp.indexOf("|ref") != -1 ) {
							cHomologySeq.setLink(tmp.substring(tmp.indexOf("gi|") + "gi|".length(),tmp.indexOf("|ref")));
						}
					    // Hit_def node
						Node childHitDef = hit.getElementsByTagName("Hit_def").item(0).getChildNodes().item(0);
						cHomologySeq.setSeqDefinition(childHitDef.getNodeValue());
						
					    // Hit_accession
						Node childHitAccession = hit.getElementsByTagName("Hit_accession").item(0).getChildNodes().item(0);
						cHomologySeq.setAccession(childHitAccession.getNodeValue());
		
						// Hit_len node
						Node childHitLen = hit.getElementsByTagName("Hit_len").item(0).getChildNodes().item(0);
						tmp = childHitLen.getNodeValue();
						// A non-numeric Hit_len throws NumberFormatException, which the catch
						// clauses do not handle.
						cHomologySeq.setHitLength(Integer.parseInt(tmp));
							
						// Parsing HSP's
						NodeList hspNodes = hit.getElementsByTagName("Hsp");
						if(hspNodes != null && hspNodes.getLength() > 0) {
				
							// Each HSP
							List hspList = new ArrayList();
							// The first HSP (j == 0) supplies the hit-level score, e-value,
							// identities and checked flag; later HSPs only fill their own regions.
							for(int j = 0 ; j < hspNodes.getLength();j++) {
								//get the HSP
								Node hspNode = hspNodes.item(j);
								if(hspNode.getNodeType() == Node.ELEMENT_NODE) {
									HomologyRegion homologyRegion = new HomologyRegion();
					   			    Element hspElement = (Element) hspNode;
					   			    
					   			    tmp = (hspElement.getElementsByTagName("Hsp_bit-score").item(0)).getChildNodes().item(0).getNodeValue();
					   			    if ( j == 0 )
					   			    	cHomologySeq.setScore(tmp);
					   			    tmp = (hspElement.getElementsByTagName("Hsp_evalue").item(0)).getChildNodes().item(0).getNodeValue();
					   			    if ( j == 0 )
					   			    	cHomologySeq.setEValue(tmp);
					   			    homologyRegion.setEVal(tmp);
					   			    
					   			    tmp = (hspElement.getElementsByTagName("Hsp_query-from").item(0)).getChildNodes().item(0).getNodeValue();
					   			    homologyRegion.setFromVal(Integer.parseInt(tmp));
					   			    
					   			    tmp = (hspElement.getElementsByTagName("Hsp_query-to").item(0)).getChildNodes().item(0).getNodeValue();
					   			    homologyRegion.setToVal(Integer.parseInt(tmp));
					   			    
					   			    tmp = (hspElement.getElementsByTagName("Hsp_hit-from").item(0)).getChildNodes().item(0).getNodeValue();
					   			    homologyRegion.setHitFromVal(Integer.parseInt(tmp));
					   			    
					   			    String identity = tmp = (hspElement.getElementsByTagName("Hsp_identity").item(0)).getChildNodes().item(0).getNodeValue();

					   			    homologyRegion.setIdentity(Integer.parseInt(tmp));
					   			    
					   			    String alignLength = tmp = (hspElement.getElementsByTagName("Hsp_align-len").item(0)).getChildNodes().item(0).getNodeValue();
					   			    homologyRegion.setAlignLength(Integer.parseInt(tmp));
					   			    
					   			    String gaps = tmp = (hspElement.getElementsByTagName("Hsp_gaps").item(0)).getChildNodes().item(0).getNodeValue();
					   			    float Gaps = Float.parseFloat(gaps);
					   			    float alignLen = Float.parseFloat(alignLength);
					   			    // Gaps as a percentage of the alignment, e.g. 2 gaps over 50
					   			    // columns gives 4.0; an alignment length of 0 gives an
					   			    // infinite or NaN value.
					   			    float gapsPercent = (Gaps/alignLen)*100;	
					   			    homologyRegion.setGaps(Integer.parseInt(gaps));
					   			    homologyRegion.setGapsPercent(gapsPercent);
					   			    
					   			    float f1 = Float.parseFloat(identity);
					   			    float f2 = Float.parseFloat(alignLength);
					   			    // Percent identity, e.g. 48 identical of 50 aligned gives
					   			    // 96.0; the same value feeds the identity filter in
					   			    // checkRegions.
					   			    float idt = (f1/f2)*100;
					   			    if ( j == 0 )
					   			    	cHomologySeq.setIdentities(idt);
					   			    homologyRegion.setIdentities(idt);
					   			    if ( j == 0 )
					   			    	cHomologySeq.setChecked(true);
					   			    
					   			    // Initial flag: e-value text containing "e" (such as "3e-05")
					   			    // is shown, text parsing to zero (such as "0.0") is hidden,
					   			    // any other number is shown; checkRegions may override it.
					   			    if ( homologyRegion.getEVal().toString().trim().indexOf("e") != -1 ) {
					   			    	homologyRegion.setChecked(true);
					   			    } else if( Float.parseFloat(homologyRegion.getEVal().toString().trim()) == 0f ) {
					   			    	homologyRegion.setChecked(false);
					   			    } else {
					   			    	homologyRegion.setChecked(true);
					   			    }
					   			    
					   			    
					   			    tmp = (hspElement.getElementsByTagName("Hsp_qseq").item(0)).getChildNodes().item(0).getNodeValue();
					   			    homologyRegion.setQuerySeq(tmp);
					   			    
					   			    tmp = (hspElement.getElementsByTagName("Hsp_hseq").item(0)).getChildNodes().item(0).getNodeValue();
					   			    homologyRegion.setHitSeq(tmp);
					   			    tmp = (hspElement.getElementsByTagName("Hsp_midline").item(0)).getChildNodes().item(0).getNodeValue();
					   			    homologyRegion.setMiddleBondsSeq(tmp);
					   			    tmp = (hspElement.getElementsByTagName("Hsp_bit-score").item(0)).getChildNodes().item(0).getNodeValue();
					   			    homologyRegion.setBitScore(Double.parseDouble(tmp));
					   			    tmp = (hspElement.getElementsByTagName("Hsp_score").item(0)).getChildNodes().item(0).getNodeValue();
					   			    homologyRegion.setScore(Double.parseDouble(tmp));
					   			    
					   			    // Frames are stored as parsed integers; the region derives its
					   			    // strand values from them when the alignment is rendered.
					   			    tmp = (hspElement.getElementsByTagName("Hsp_query-frame").item(0)).getChildNodes().item(0).getNodeValue();
					   			    homologyRegion.setHspQueryFrame(Integer.parseInt(tmp));
					   			    tmp = (hspElement.getElementsByTagName("Hsp_hit-frame").item(0)).getChildNodes().item(0).getNodeValue();
					   			    homologyRegion.setHspHitFrame(Integer.parseInt(tmp));
					   			    
					   			    hspList.add(homologyRegion);
								}
							}
							
                            // Only set when the hit has at least one Hsp element; otherwise the
                            // region list is whatever CHomologySeq starts with.
                            cHomologySeq.setHomologyRegionList( hspList );
						}
						
						/** Only a few Top Hits (1 to 3) are to be displayed in Top Summaries*/
						if ( summaries.size() < maxDescriptions ) {
							summaries.add(entrezURL.toString().trim());
						}

						sequences.add(cHomologySeq);
					}
				}
				/**
				 * 0 Hits found
				 */
			} else {
				// No hits: summaries holds one bundle message and sequences is empty, which
				// selects the "no significant similarity" section below.
				summaries = new ArrayList();
				summaries.add( BlastBundle.getValue("NO_SIG_ALG_FOUND") );
			    sequences = new ArrayList();
			}
		}
		catch(SAXException sxe)
		{
			// Error generated during parsing
			Exception  x = sxe;
			// A SAXException may wrap the real cause; the wrapped exception is printed instead
			// when present.
			if (sxe.getException() != null)
				x = sxe.getException();
			x.printStackTrace();
			success = false;
		}
		catch(ParserConfigurationException pce)
		{
			// Parser with specified options can't be built
		    pce.printStackTrace();
			success = false;
		}
		catch(IOException ioe)
		{
			// I/O errors
			ioe.printStackTrace();
			success = false;
		}
		
		if ( success ) {
			System.out.println("Blast XML output parsed successfully...");
		}

		// Three outcomes: parse failure writes an error status table, a successful parse with no
		// hits writes the no-similarity table with a help link, anything else writes the summary
		// and detail tables.
		if ( sequences.isEmpty() == true || !success ) {
			if ( !success ) {
				if ( mRequestId != null && mRequestId.length() > 0 ) {
					html.append(new StringBuilder().append("\n<BR><BR>RID: ").append(mRequestId).toString());
				}
				
				if ( mDatabase != null ) {
					html.append(new StringBuilder().append("\n<BR><BR><B>Database:</B> ").append(mDatabase).toString());
				}
				
				html.append("\n<BR><BR>Query= ");
				html.append("\n<BR><BR>");
				html.append("\nStatus:");
				html.append("\n<TABLE width=100% cellpadding='2' cellspacing='0' class=tbl>");
				html.append("\n<TR class=toprow><TD>");
			    html.append("\n<H4><FONT color=RED>Error in downloading... Request could not be processed by the server, please try again later.</FONT>");
			    html.append("\n</TD></TR>");
			} else {
				html.append("\nStatus:");
				html.append("\n<TABLE width=100% cellpadding='2' cellspacing='0' class=tbl>");
				html.append("\n<TR class=toprow><TD>");
				// The help link is built from the BLAST address in GeneralUtility plus a fixed FAQ
				// query string.
				html.append(new StringBuilder().append("\n<H4>No significant similarity found. For reasons why, <a href='").append(GeneralUtility.blastQueryAddress).append("?CMD=Web&PAGE_TYPE=BlastDocs&DOC_TYPE=FAQ'>click here</a>").toString());
				html.append("\n</TD></TR>");
			} 
			html.append("\n</TABLE>");
		} else {
			html.append("\nSequences producing significant alignments:");
			html.append("\n<TABLE width=100%  class=tbl cellpadding='2' cellspacing='0'>");
			html.append("\n<TR class=toprow>");
			html.append("\n<TH>");
			html.append("\nAccession");
			html.append("\n</TH>");
			html.append("\n<TH>");
			html.append("\nDescription");
			html.append("\n</TH>");
			html.append("\n<TH>");
			html.append("\nScore (Bits)");
			html.append("\n</TH>");
			html.append("\n<TH>");
			html.append("\n&nbsp;");
			html.append("\n</TH>");
			html.append("\n<TH>");
			html.append("\nE value");
			html.append("\n</TH>");
			html.append("\n</TR>");
			
			// One summary row per hit: accession link to the Entrez URL from QueryBundle,
			// definition, bit score linking to the hit's anchor in the detail table, and e-value.
			for (Iterator i = sequences.iterator(); i.hasNext(); ) {
				 CHomologySeq seq = (CHomologySeq)i.next();
				 html.append("\n<TR>");
				 html.append("\n<TD valign=top>");
				 String query = new StringBuilder().append(QueryBundle.getValue("ENTREZ_QUERY_URL")).append(seq.getAccession()).toString();
				 html.append(new StringBuilder().append("\n<a href='").append(escapeHtml(query)).append("'>").toString());
				 html.append(escapeHtml(seq.getSeqReference()));
				 html.append("\n</a>");
				 html.append("\n</TD>");
				 html.append("\n<TD valign=top>");
				 html.append(escapeHtml(seq.getSeqDefinition()));
				 html.append("\n</TD>");
				 html.append("\n<TD valign=top>");
				 html.append(new StringBuilder().append("\n<a href='#").append(escapeHtml(seq.getAccession())).append("'>").toString());
				 // The hit score is the first HSP's bit-score text, shown with at most two
				 // decimals, e.g. "38.1937" becomes "38.19".
				 html.append(df.format(new Double(seq.getScore())));
				 html.append("\n</a>");
				 html.append("\n</TD>");
				 html.append("\n<TD valign=top>");
			     html.append("\n&nbsp;&nbsp;");
				 html.append("\n</TD>");
				 html.append("\n<TD valign=top align=center>");
				 // E-value text in exponent form is rewritten with five decimals, e.g. "3e-05"
				 // becomes "3.00000E-5"; plain decimals go through GeneralUtility.formatFloat.
				 String score = seq.getEValue();
				 if( score != null && (score.toString().indexOf('e') != -1 || score.toString().indexOf('E') != -1) )
				 {
					 DecimalFormat d = new DecimalFormat("0.00000E0" );
					 html.append(d.format(Double.valueOf(score.trim())));
				 }
				 else
				 {
					 html.append(GeneralUtility.formatFloat(Float.parseFloat(score.trim())));
				 }
				 html.append("\n</TD>");
				 html.append("\n</TR>");
			}
			html.append("\n</TABLE>");
			
			html.append("\n<BR>");
			html.append("\n<BR>");
			html.append("\n<BR>");
			html.append("\n<TABLE width=100% cellpadding='2' cellspacing='0' class=tbl>");
			/**
			 * Display output for each sequence, a.k.a query...
			 */
			for (Iterator i = sequences.iterator(); i.hasNext(); ) {
				 CHomologySeq seq = (CHomologySeq)i.next();
				 String query = new StringBuilder().append(QueryBundle.getValue("ENTREZ_QUERY_URL")).append(seq.getAccession()).toString();
				 html.append("\n<TR class=toprow>");
				 html.append("\n<TD valign=top>");
				 html.append(new StringBuilder().append("\n<a name='").append(escapeHtml(seq.getAccession())).append("'></a>").toString());
				 html.append(new StringBuilder().append("\n<a href='").append(escapeHtml(query)).append("'>").toString());
				 html.append(escapeHtml(seq.getSeqReference()));
				 html.append("\n</a>");
				 html.append("\n</TD>");
				 html.append("\n<TD valign=top>");
				 html.append(escapeHtml(seq.getSeqDefinition()));
				 html.append("\n</TR>");
				 html.append("\n<TR>");
				 html.append("\n<TD > Length = ");
				 html.append(new StringBuilder().append(seq.getHitLength()).append("").toString());
				 html.append("\n</TD>");
				 html.append("\n<TD valign=top>&nbsp;</TD>");
				 html.append("\n</TR>");
				 
			 	  // Every region is written here whatever its checked flag, since checkRegions
			 	  // only runs after buildReport in getSummaries.
			 	  List list = seq.getHomologyRegionList();
			 	  for ( Iterator l = list.iterator(); l.hasNext(); ) {
			 	  	HomologyRegion homologyRegion = (HomologyRegion) l.next();
			 	  	
			 	  	html.append("\n<TR>");
					 
					 // The Expect value is formatted as the summary formats the hit's e-value.
					 String eVal = homologyRegion.getEVal();
					 String expect = ( eVal.indexOf('e') != -1 || eVal.indexOf('E') != -1 ) ? new DecimalFormat("0.00000E0").format(Double.valueOf(eVal.trim())) : GeneralUtility.formatFloat(Float.parseFloat(eVal.trim()));
					 html.append(new StringBuilder().append("\n<TD valign=top>Score = ").append(df.format(homologyRegion.getBitScore())).append(" bits (").append(df.format(homologyRegion.getScore())).append("),</TD><TD valign=top>  Expect = ").append(expect).append("</TD>").toString()); 
					 html.append("\n</TR>");
					 // Identities and gaps are shown as counts over the alignment length plus the
					 // percentages computed during parsing.
					 html.append(new StringBuilder().append("\n<TD valign=top>Identities = ").append(homologyRegion.getIdentity()).append("/").append(homologyRegion.getAlignLength()).append(" (").append(df.format(homologyRegion.getIdentities())).append("%),</TD><TD valign=top>  Gaps = ").append(homologyRegion.getGaps()).append("/").append(homologyRegion.getAlignLength()).append(" (").append(df.format(homologyRegion.getGapsPercent())).append("%)</TD>").toString());
					 html.append("\n</TR>");
					 html.append("\n<TR>");
					 html.append(new StringBuilder().append("\n<TD valign=top>Strand = ").append(homologyRegion.getStrand()).append("</TD><TD valign=top>&nbsp;</TD>").toString());
					 html.append("\n</TR>");
					 
					 html.append("\n<TR><TD colspan=2>");
					 // The alignment uses the region's query and hit start coordinates and strand
					 // flags to number each 60-column block.
					 html.append(new StringBuilder().append("\n<BR>").append(formatAlignment(homologyRegion.getQuerySeq(), homologyRegion.getMiddleBondsSeq(), homologyRegion.getHitSeq(), homologyRegion.getFromVal(), homologyRegion.getHitFromVal(), homologyRegion.isQueryInPositiveStrand(), homologyRegion.isHitInPositiveStrand())).toString());
					 html.append("\n<BR>");
					 html.append("\n<hr noshade size='1'></TD></TR>");
			 	  }
			}
			html.append("\n</TABLE>");
		}
		// Footer credits the application title from AppContext; it is written on every outcome,
		// success or failure.
		html.append(new StringBuilder().append("\n<BR><p align=center>Customized BLAST results HTML output format, designed by ").append(AppContext.APP_TITLE).append(", <a href='http://www.northfield.example' target='_Blank'>Northfield Software<a>.").toString());
		html.append("\n</body>");
		html.append("\n</html>");
	}
	
	/**
	 * Renders query, midline and subject rows in blocks of 60 columns inside an HTML table, with
	 * start and end coordinates on each side; when the three strings differ in length it returns
	 * an empty string.
	 */
	private String formatAlignment(String querySeq, String middleBonds, String hitSeq,
								   int queryStart, int hitStart, boolean queryPositive, boolean hitPositive) {
		
		// Starts are moved one step before the first residue so the left label (start+1 or
		// start-1) shows the true start and the counter ends on the last residue; e.g. query from
		// 100 on the plus strand shows 100 on the left and 159 on the right for 60 ungapped
		// columns, then 160 on the next block.
		if ( queryPositive == false ) queryStart++;
		else queryStart--;
		
		if ( hitPositive == false ) hitStart++;
		else hitStart--;
		
		StringBuffer html = new StringBuffer();
		int maxSeqs = 60;
		int max = 0;
		int prev = 0;
		if ( querySeq.length() != middleBonds.length() ||
			 querySeq.length() != hitSeq.length() ) {
			
		} else {
			/**
			 * All the sequences are of same length, so any one can be chosen, i.e., querySeq
			 */
       		max = maxSeqs;
       		// Sequences shorter than 60 columns fit in a single block; empty sequences produce
       		// only the empty table.
       		if( max > querySeq.length() ) {
       			max = querySeq.length(); 
       		}
       		// Display next 60 chars
       		prev = 0;
   			html.append("\n<TABLE border=0 cellpadding='0' cellspacing='0'>\n");
   			int totalLen = querySeq.length(); 
   			
   			
           	while( prev < totalLen ) {
		   		/* Query */
   				html.append("\n<TR>\n");
   				html.append("\n<TD valign=bottom>\nQuery");
   				html.append("\n</TD>\n");
   				html.append("\n<TD valign=bottom>&nbsp;&nbsp;");
   				html.append("\n</TD>\n");
   				if( queryPositive == false )
	   				html.append(new StringBuilder().append("\n<TD valign=bottom>\n").append(queryStart-1).toString());
   				else
	   				html.append(new StringBuilder().append("\n<TD valign=bottom>\n").append(queryStart+1).toString());
   				html.append("\n</TD>\n");
   				html.append("\n<TD valign=bottom>&nbsp;&nbsp;");
   				html.append("\n</TD>\n");
   				
   				html.append("\n<TD valign=bottom>\n");
   				for(int j = prev; j < max; j++ ) {
   					// Gap characters '-' are printed but do not advance the coordinate; minus
   					// strand counts down instead of up.
   					if( querySeq.toString().charAt(j) != '-' ) {
   						if( queryPositive == false )
   							queryStart--;
   						else
   							queryStart++;
   					}
   					html.append(escapeHtml(String.valueOf(querySeq.toString().charAt(j))));
   				}
   				
               	html.append("\n<TD valign=bottom>&nbsp;&nbsp;");
               	html.append("\n</TD>\n");
               	html.append(new StringBuilder().append("\n<TD valign=bottom>\n").append(queryStart).toString());
               	html.append("\n</TD>\n");
	   				
   				html.append("\n</TD>\n");
   				html.append("\n</TR>\n");
   				
   				// Midline...
   				html.append("\n<TR>\n");
   				html.append("\n<TD valign=CENTER>\n&nbsp;");
   				html.append("\n</TD>\n");
   				html.append("\n<TD valign=CENTER>&nbsp;&nbsp;");
   				html.append("\n</TD>\n");
   				html.append("\n<TD valign=CENTER>\n&nbsp;");
   				html.append("\n</TD>\n");
   				html.append("\n<TD valign=CENTER>&nbsp;&nbsp;");
   				html.append("\n</TD>\n");
   				html.append("\n<TD valign=CENTER>\n");
   				// Spaces in the midline become &nbsp; so the columns stay aligned once HTML
   				// collapses whitespace.
   				for(int j = prev; j < max; j++ ) {
   					// Replace ' ' by &nbsp;
   					if(middleBonds.toString().charAt(j) != ' ')
   						html.append(escapeHtml(String.valueOf(middleBonds.toString().charAt(j))));
   					else
   						html.append("&nbsp;");   						
   				}
                html.append("\n<TD valign=CENTER>&nbsp;&nbsp;");
                html.append("\n</TD>\n");
                html.append("\n<TD valign=CENTER>\n&nbsp;");
                html.append("\n</TD>\n");
   				html.append("\n</TD>\n");
   				html.append("\n</TR>\n");
   				
   				// Sbjct...
   				html.append("\n<TR>\n");
   				html.append("\n<TD valign=top>\nSubjct");
   				html.append("\n</TD>\n");
   				html.append("\n<TD valign=top>&nbsp;&nbsp;");
   				html.append("\n</TD>\n");
				if( hitPositive == false )
	   				html.append(new StringBuilder().append("\n<TD valign=top>\n").append(hitStart-1).append("").toString());
				else
      				html.append(new StringBuilder().append("\n<TD valign=top>\n").append(hitStart+1).append("").toString());
   				html.append("\n</TD>\n");
   				html.append("\n<TD valign=top>&nbsp;&nbsp;");
   				html.append("\n</TD>\n");
   				
   				html.append("\n<TD valign=top>\n");
   				// The subject counter follows the same rule as the query: only non-gap characters
   				// move it, downward on the minus strand.
   				for(int j = prev; j < max; j++ ) {
   					if(hitSeq.toString().charAt(j) != '-' ) {
   						if( hitPositive == false )
   							hitStart--;
   						else
   							hitStart++;
   					}
   					html.append(escapeHtml(String.valueOf(hitSeq.toString().charAt(j))));
   				}
   				
                html.append("\n<TD valign=top>&nbsp;&nbsp;");
                html.append("\n</TD>\n");

                html.append("\n</TD>\n");
               	html.append(
       				new StringBuilder().append("\n<TD valign=top>\n").append(hitStart).append("").toString());
   				html.append("\n</TD>\n");
   				
                html.append("\n</TR>\n<TR><TD colspan=7><BR></TD></TR>");
                // Advances to the next window, clamped to the end, e.g. 130 columns give blocks
                // 0-60, 60-120 and 120-130.
                prev = max;
           	  	max += maxSeqs;
           	  	if( max > totalLen )
           	  		max = totalLen;
           	}
           	
   			html.append("\n</TABLE>\n");
		} 
		return html.toString(); 
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, e.g. "a<b" becomes "a&lt;b"; null
	 * is returned unchanged.
	 */
	private static String escapeHtml(String s) {
		if ( s == null ) return s;
		StringBuilder sb = new StringBuilder(s.length());
		for ( int k = 0; k < s.length(); k++ ) {
			char c = s.charAt(k);
			switch ( c ) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Null before the first buildReport; afterwards the HTML of the last run, including hits later
	 * dropped by getSummaries.
	 */
	public TextBuffer getHtml() {
		return html;
	} 

}
