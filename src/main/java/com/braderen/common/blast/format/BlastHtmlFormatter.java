/*
 * Converts a plain-text BLAST report, read line by line from one BufferedReader, into an HTML page
 * held in a TextBuffer, and builds a CHomologySeq for each listed hit with HomologyRegion entries
 * for its aligned blocks. buildResults drives a single forward pass: writeHeader consumes text up
 * to the hit-list heading, writeSummaryTable turns hit lines into a table and sequence records,
 * parseAlignments consumes each hit's alignment section in list order, and applyFilters then marks
 * regions checked or unchecked against BlastSettings thresholds. Because these methods share the
 * reader, each one starts where the previous stopped, so they must run in that order. finishOutput
 * appends a footer and returns the page, and getSequences exposes the records. Thread interruption
 * is polled throughout and ends reading early.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * An instance keeps the reader position and accumulated output and records, so it is meant to
 * process one report with one buildResults call followed by finishOutput.
 */
public class BlastHtmlFormatter
{

    /**
     * Starts at 1 but is replaced in the constructor by settings.getProgramType(); the values 1, 2
     * and 3 enable sequence checking in applyFilters and Score-line handling in parseAlignments.
     */
    private int blastVariant;

    public static final String UNSUPPORTED_FORMAT_MARKER = "NOT_SUPPORTED_FORMAT";
    /**
     * Copy of blastVariant taken in buildResults and returned by getSavedType.
     */
    private int savedType;
    /**
     * Holds the number parsed from the first header line containing "total letters"; 0 means no
     * such line has parsed yet, and a value of 1 disables sequence checking on the first Score
     * line in parseAlignments.
     */
    private int totalLetters;
    private BlastSettings settings;
    /**
     * Starts true and is not changed in this class; when false, writeSummaryTable stops after
     * three hits and buildResults copies the remaining report verbatim instead of parsing
     * alignments.
     */
    private boolean showAllHits;
    /**
     * Holds the most recent line in parseAlignments that contained "Score", ">" or "Database:".
     */
    private String lastLine;
    private final int maxHits = 3;
    private TextBuffer output;
    /**
     * Returned by buildResults: either a single BlastBundle status message when there are no hits
     * or no alignments, or up to three entries added by parseSequenceLine.
     */
    private List summaryList;
    /**
     * One CHomologySeq per summary line, in report order; parseAlignments relies on this order
     * matching the order of the alignment sections that follow.
     */
    private List sequences;
    /**
     * Cleared by writeHeader once the output contains a no-hit message; buildResults then returns
     * right after the header.
     */
    private boolean hasSignificantHits;
    /**
     * Set only when writeHeader reaches the hit-list heading; without it buildResults reports that
     * no alignments were found.
     */
    private boolean reachedAlignments;
    private BufferedReader reader;
    /**
     * Cached result of the last interruption check, also read directly by writeSummaryTable.
     */
    private boolean interrupted;
    private final int flatMode = 0;
    private final int tableMode = 1;
    /**
     * Text after the last '|' of a hit header line, held until the next line so a wrapped
     * description can be joined to it in the same title cell.
     */
    private String pendingDescription;
    /**
     * Shown in place of the report's own text when writeHeader meets a "Database:" line.
     */
    private String databaseName;
    /**
     * Shared across all parseAlignments calls so that the horizontal rule separating hits is
     * written before every hit title except the first.
     */
    private boolean firstHit;
    /**
     * Passed in by the caller; parseAlignments sets it on a malformed alignment line and clears it
     * when it reaches the "Database:" footer, and buildResults checks it twice to choose between
     * parsing alignments and writing the error table.
     */
    private boolean errorOccurred;

    /**
     * Expects the reader to be positioned at the start of the report; nothing is read until
     * buildResults.
     */
    public BlastHtmlFormatter(BufferedReader bufferedreader, BlastSettings blastsettings, String dbName,
    						  boolean errorOccurred)
    {
        blastVariant = 1;
        totalLetters = 0;
        showAllHits = true;
        lastLine = "";
        summaryList = new ArrayList();
        sequences = new ArrayList();
        hasSignificantHits = true;
        reachedAlignments = false;
        interrupted = false;
        pendingDescription = "";
        databaseName = "";
        reader = bufferedreader;
        settings = blastsettings;
        this.errorOccurred = errorOccurred;
        databaseName = dbName;
        firstHit = true;
        // Overrides the default of 1, so the variant always comes from the settings.
        blastVariant = settings.getProgramType();
        output = new TextBuffer();
    }

    public List getSequences()
    {
        return sequences;
    }

    /**
     * Writes the HTML head and the report header, then either returns early with a status message,
     * or writes the summary table, parses every hit's alignments, applies the filters, copies the
     * report's trailer and drops hits without regions. The returned list is summaryList, and the
     * rendered page stays in output until finishOutput.
     */
    public List buildResults()
        throws IOException
    {
        interrupted = checkInterrupted();
        if(!interrupted)
        {
            output.appendFiltered("<HTML><h1>Basic Local Alignment Search Tool</h1>");
            output.appendFiltered("\n<head>");
            output.appendFiltered("\n<STYLE TYPE='text/css'>");
            output.appendFiltered("\n<!--");
            output.appendFiltered("\nTD{font-family: Courier New, monospace; font-size: 10pt;}\n");
            output.appendFiltered("\n.toprow{ background-color: #F0F8FF}\n");
            output.appendFiltered("\n.tbl{ background-color:  white;  border:1px solid grey;  }\n");
            output.appendFiltered("\n--->");
            output.appendFiltered("\n</STYLE>");
            output.append("\n</head>");
            output.appendFiltered("\n<body>");
            // Consumes the reader up to and including the hit-list heading and sets
            // hasSignificantHits and reachedAlignments, which the next two checks depend on.
            writeHeader();
        }
        savedType = blastVariant;
        // Returns the one-entry status list; output then holds only the head and header text.
        if(!hasSignificantHits)
        {
            summaryList.add(BlastBundle.getValue("NO_SIG_SIM_FOUND"));
            return summaryList;
        }
        interrupted = checkInterrupted();
        // An interrupted run skips this message and continues, so interruption is not reported as
        // "no alignments".
        if(!interrupted && !reachedAlignments)
        {
            summaryList.add(BlastBundle.getValue("NO_SIG_ALG_FOUND"));
            return summaryList;
        }
        if(!errorOccurred)
        {
            // Consumes the hit lines up to the line starting with "ALIGNMENTS" and fills
            // sequences, which the loop below walks.
            writeSummaryTable();
            if(!interrupted && !showAllHits)
            {
                // In truncated mode the rest of the report is appended as plain lines and no
                // alignments or filters are processed.
                String s = "";
                while(!interrupted && (s = reader.readLine()) != null) 
                {
                    output.appendFiltered((new StringBuilder(String.valueOf(s))).append(System.getProperty("line.separator")).toString());
                    interrupted = checkInterrupted();
                }
                return summaryList;
            }
            List regions = null;
            // Opens the single table that holds every hit's alignment rows; it is closed by the
            // shared "</TABLE>" after the error block.
            output.appendFiltered("\n<TABLE width=100% cellpadding='2' cellspacing='0' class=tbl>");
            for(int k = 0; k < sequences.size(); k++)
            {
                CHomologySeq homologyseq = (CHomologySeq)sequences.get(k);
                // Every hit except the last gets an anchor tag naming the next hit's link; the
                // last keeps the text "Matrix:".
                String s1 = "Matrix:";
                if(k + 1 < sequences.size())
                    s1 = (new StringBuilder("<a name=")).append(((CHomologySeq)sequences.get(k + 1)).getLink()).append("></a>").toString();
                // Each call reads until the next hit header line after a region has been
                // collected. That header line has already been written as the next hit's title
                // row, so the following call begins at that hit's description continuation.
                regions = parseAlignments(homologyseq, s1);
                homologyseq.setHomologyRegionList(regions);
                // Stopping here leaves later sequences without a region list assignment from this
                // pass.
                interrupted = checkInterrupted();
                if(interrupted)
                    break;
            }

            // Marks every region of every sequence against the thresholds in settings.
            applyFilters(regions);
        }
        if(errorOccurred)
        {
            // Cuts the page at the first of these markers found, in this priority: the hit-list
            // heading, then "Length=", then "Query=". For example, a page containing "Length=" but
            // not the heading is cut just before "Length=", dropping the query and hit text.
            if(output.toString().indexOf("Sequences producing significant alignments:") != -1)
                output = new TextBuffer(output.toString().substring(0, output.toString().indexOf("Sequences producing significant alignments:")));
            else
            if(output.toString().indexOf("Length=") != -1)
                output = new TextBuffer(output.toString().substring(0, output.toString().indexOf("Length=")));
            else
            if(output.toString().indexOf("Query=") != -1)
                output = new TextBuffer(output.toString().substring(0, output.toString().indexOf("Query=")));
            else
                output = new TextBuffer(output.toString());
            // Setting interrupted skips copying the rest of the reader below, and replacing
            // sequences means callers get no hits after an error.
            interrupted = true;
            sequences = new ArrayList();
            output.appendFiltered("\nStatus:");
            output.appendFiltered("\n<TABLE width=100% cellpadding='2' cellspacing='0' class=tbl>");
            output.appendFiltered("\n<TR class=toprow><TD>");
            output.appendFiltered("\n<H4><FONT color=RED>Error in downloading... Request could not be processed by the server, please try again later.</FONT>");
            output.appendFiltered("\n</TD></TR>");
        }
        // Closes either the alignment table or the error table, whichever was opened above.
        output.appendFiltered("\n</TABLE>");
        if(!interrupted)
        {
            // Copies the report's remaining lines, such as its statistics, verbatim into the page.
            for(String s2 = ""; !checkInterrupted() && (s2 = reader.readLine()) != null;)
                output.appendFiltered((new StringBuilder(String.valueOf(s2))).append(System.getProperty("line.separator")).toString());

        }
        // Removes hits whose region list is empty, so getSequences returns only hits with at least
        // one region; an interruption stops the pass and leaves the rest in place.
        Iterator homologyseqIterator = sequences.iterator();
        while(!checkInterrupted() && homologyseqIterator.hasNext()) 
        {
            CHomologySeq homologyseq = (CHomologySeq)homologyseqIterator.next();
            if(homologyseq.getHomologyRegionList().isEmpty())
                homologyseqIterator.remove();
        }
        return summaryList;
    }

    /**
     * For program variants 1 to 3 each sequence is first marked checked, then each of its regions
     * gets a checked state from the E-value and identity thresholds, and finally an exact
     * full-length match can be forced unchecked. When no threshold condition is selected, a region
     * keeps the state parseAlignments gave it.
     */
    private void applyFilters(List regions)
    {
        for(int sequenceIndex = 0; sequenceIndex < sequences.size(); sequenceIndex++)
        {
            if(blastVariant == 3 || blastVariant == 1 || blastVariant == 2)
            {
                CHomologySeq homologyseq = (CHomologySeq)sequences.get(sequenceIndex);
                double evalue = 0.0D;
                try
                {
                    evalue = Double.valueOf(homologyseq.getEValue()).doubleValue();
                }
                catch(NumberFormatException numberformatexception)
                {
                    numberformatexception.printStackTrace();
                    // values such as "e-10" lack the leading mantissa
                    if(homologyseq.getEValue().indexOf(101) == 0)
                    {
                        double tempEvalue = Double.valueOf((new StringBuilder("1")).append(homologyseq.getEValue()).toString()).doubleValue();
                        evalue = tempEvalue;
                    }
                }
                // Marking happens whether or not the E-value text parsed.
                homologyseq.setChecked(true);
            }
            CHomologySeq homologyseq = (CHomologySeq)sequences.get(sequenceIndex);
            for(Iterator homologyregionIterator = homologyseq.getHomologyRegionList().iterator(); homologyregionIterator.hasNext();)
            {
                HomologyRegion homologyregion = (HomologyRegion)homologyregionIterator.next();
                double evalue = 0.0D;
                try
                {
                    // When both this parse and the 'e' fallback fail, evalue stays 0.0, so a test
                    // of evalue <= threshold passes for any non-negative threshold.
                    evalue = Double.valueOf(homologyregion.getEVal());
                }
                catch(NumberFormatException numberformatexception1)
                {
                    numberformatexception1.printStackTrace();
                    if(homologyregion.getEVal().indexOf(101) == 0)
                    {
                        double tempEvalue2 = Double.valueOf((new StringBuilder("1")).append(homologyregion.getEVal()).toString()).doubleValue();
                        evalue = tempEvalue2;
                    }
                }
                float identities = homologyregion.getIdentities();
                // With both conditions and mode 0, a region is unchecked only when both pass: for
                // thresholds E 0.01 and identity 90, a region with E 1e-5 and 95% is unchecked,
                // while one at 85% stays checked. Mode 1 unchecks a region when either passes, and
                // other mode values leave the state unchanged.
                if(settings.isEValCondSelected() && settings.isIValCondSelected())
                    if(settings.getThrshldCondVal() == 0)
                    {
                        if(evalue <= settings.getThrshldEVal() && identities > settings.getThrshldIdenVal())
                            homologyregion.setChecked(false);
                        else
                            homologyregion.setChecked(true);
                    } else
                    if(settings.getThrshldCondVal() == 1)
                        if(!(evalue <= settings.getThrshldEVal()) && !(identities > settings.getThrshldIdenVal()))
                            homologyregion.setChecked(true);
                        else
                            homologyregion.setChecked(false);
                // With only the E-value condition, a region at or below the threshold is unchecked
                // and any other is checked.
                if(settings.isEValCondSelected() && !settings.isIValCondSelected())
                    if(evalue <= settings.getThrshldEVal())
                        homologyregion.setChecked(false);
                    else
                        homologyregion.setChecked(true);
                // With only the identity condition, a region strictly above the threshold is
                // unchecked; one exactly at it stays checked.
                if(!settings.isEValCondSelected() && settings.isIValCondSelected())
                    if(identities > settings.getThrshldIdenVal())
                        homologyregion.setChecked(false);
                    else
                        homologyregion.setChecked(true);
                // Applied after the threshold tests, so it can only turn a region unchecked, never
                // back to checked.
                if(settings.isHomologyCondSelected())
                {
                    // Inclusive span of the region; from 1 to 20 gives 20.
                    int k = (homologyregion.getToVal() - homologyregion.getFromVal()) + 1;
                    // True only for the exact E-value texts "0" and "0.0".
                    boolean flag1 = homologyregion.getEVal().equals("0") | homologyregion.getEVal().equals("0.0");
                    // A region covering the whole query at 100% identity is unchecked unless its E
                    // value is written as zero.
                    if(k == settings.getQueryLength() && homologyregion.getIdentities() == 100F && !flag1)
                        homologyregion.setChecked(false);
                }
            }

        }

    }

    /**
     * Reads header lines and writes chosen ones as HTML, skipping lines starting with "<PRE>".
     * After a "Database:" line, later lines are suppressed until a "Query=" line appears. The loop
     * ends after the hit-list heading, at end of input, or on interruption.
     */
    private void writeHeader()
        throws IOException
    {
        String s1 = "";
        boolean flag = false;
        String s = "";
        while(!checkInterrupted() && (s = reader.readLine()) != null) 
        {
            String s2 = s;
            if(!s2.startsWith("<PRE>"))
            {
                if(s2.startsWith("BLASTN"))
                    output.appendFiltered((new StringBuilder("<BR><B>")).append(s2).append("</B>").append(System.getProperty("line.separator")).toString());
                else
                if(s2.startsWith("Reference:"))
                    output.appendFiltered((new StringBuilder("<BR><BR>")).append("<U>" + "Reference" + "</U>:<BR>").append(s2.substring(10)).append(System.getProperty("line.separator")).toString());
                else
                if(s2.startsWith("Database:"))
                {
                    // The configured databaseName replaces the report's database text, and the
                    // flag hides the lines that follow it.
                    output.appendFiltered((new StringBuilder("<BR><BR>")).append("<B>Database:</B> ").append(databaseName).toString());
                    flag = true;
                } else
                if(hasSignificantHits && s2.indexOf("Score") == -1 && s2.indexOf("Sequences producing significant alignments:") == -1)
                    if(s2.indexOf("RID") != -1)
                        output.appendFiltered((new StringBuilder("<BR><BR>")).append(s2).append(System.getProperty("line.separator")).toString());
                    else
                    if(s2.indexOf("No significant similarity found") != -1)
                    {
                        output.appendFiltered("<BR><BR>Status:<BR>");
                        output.appendFiltered("<TABLE class=tbl cellpadding=2 cellspacing=0 width=100%>");
                        output.appendFiltered("<tbody><tr class=toprow><td>");
                        // Relative links to "Blast.cgi" are pointed at
                        // GeneralUtility.blastQueryAddress so they work outside the original page.
                        String s4 = s2.replace("Blast.cgi", GeneralUtility.blastQueryAddress);
                        s4 = s4.replace("click here</A>.", "click here</A>");
                        s4 = s4.replace("<br><br>", "<br>");
                        output.appendFiltered((new StringBuilder("<H4>")).append(s4).append(System.getProperty("line.separator")).toString());
                        output.appendFiltered("</H4></td></tr></tbody></TABLE>");
                    } else
                    {
                        if(s2.indexOf("Query=") != -1 || s2.indexOf("Length=") != -1)
                            output.appendFiltered("<BR><BR>");
                        // A "Query=" line always prints and ends the suppression started by a
                        // "Database:" line.
                        if(!flag || (flag && s2.indexOf("Query=") != -1))
                        {
                            // For example, "Length=120" is written as "Length= 120".
                            if(s2.indexOf("Length=") != -1)
                                s2 = s2.replace("Length=", "Length= ");
                            output.appendFiltered((new StringBuilder(String.valueOf(s2))).append(System.getProperty("line.separator")).toString());
                            flag = false;
                        }
                    }
                // Only the first line that parses to a nonzero value is kept, because a failed
                // parse leaves 0 and allows a later line to try again.
                if(totalLetters == 0 && s2.toLowerCase(Locale.ENGLISH).indexOf("total letters") != -1)
                    totalLetters = parseTotalLetters(s2);
                if(s2.indexOf("Sequences producing significant alignments:") != -1)
                {
                    reachedAlignments = true;
                    break;
                }
                // Searches the whole output written so far, not just the current line, so a
                // message written earlier keeps clearing the flag.
                if(output.indexOf2("No significant similarity found") != -1 || (output.indexOf2("No hits found") != -1))
                    hasSignificantHits = false;
            }
        }
    }

    /**
     * Takes the first whitespace-separated token, removes commas and parses it; for "1,234,567
     * total letters" this gives 1234567. Any failure is printed and returns 0.
     */
    private int parseTotalLetters(String s)
    {
        int result = 0;
        try
        {
            String s2 = (new StringTokenizer(s)).nextToken();
            s2 = GeneralUtility.replaceAllOccurrences(s2, ",", "");
            result = Integer.parseInt(s2);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return result;
    }


    /**
     * Writes the summary table heading, then one row per non-blank line until a line starting with
     * "ALIGNMENTS" in any case, end of input, interruption, or three hits in truncated mode.
     */
    private void writeSummaryTable()
        throws IOException
    {
    	
        String s = "";
        output.appendFiltered("\n<BR><BR>Sequences producing significant alignments:");
        output.appendFiltered("\n<TABLE width=100%  class=tbl cellpadding='2' cellspacing='0'>");
        output.appendFiltered("\n<TR class=toprow>");
        output.appendFiltered("\n<TH>");
        output.appendFiltered("\nAccession");
        output.appendFiltered("\n</TH>");
        output.appendFiltered("\n<TH>");
        output.appendFiltered("\nDescription");
        output.appendFiltered("\n</TH>");
        output.appendFiltered("\n<TH>");
        output.appendFiltered("\nScore (Bits)");
        output.appendFiltered("\n</TH>");
        output.appendFiltered("\n<TH>");
        output.appendFiltered("\n&nbsp;");
        output.appendFiltered("\n</TH>");
        output.appendFiltered("\n<TH>");
        output.appendFiltered("\nE value");
        output.appendFiltered("\n</TH>");
        output.appendFiltered("\n</TR>");
        Object obj = null;
        do
        {
            if(interrupted)
                break;
            if((s = reader.readLine()) == null)
                break;
            if(s.toUpperCase(Locale.ENGLISH).startsWith("ALIGNMENTS"))
                break;
            if(!showAllHits && sequences.size() >= 3)
                break;
            if(s.trim().length() != 0)
            {
                // A line with only one token makes nextToken throw NoSuchElementException, which
                // is not caught here and leaves buildResults.
                parseSequenceLine(s);
                CHomologySeq homologyseq = null;
                // Picks up the record parseSequenceLine just appended.
                if(sequences.size() > 0)
                    homologyseq = (CHomologySeq)sequences.get(sequences.size() - 1);
                if(homologyseq != null)
                {
                    output.appendFiltered("\n<TR>");
                    output.appendFiltered("\n<TD valign=top>");
                    // The accession cell links to the ENTREZ_QUERY_URL value with the accession
                    // appended.
                    String s2 = QueryBundle.getValue("ENTREZ_QUERY_URL");
                    String s1 = (new StringBuilder(String.valueOf(s2))).append(homologyseq.getAccession()).toString();
                    output.appendFiltered((new StringBuilder("\n<a href='")).append(s1).append("'>").toString());
                    output.appendFiltered(homologyseq.getSeqReference());
                    output.appendFiltered("\n</a>");
                    output.appendFiltered("\n</TD>");
                    output.appendFiltered("\n<TD valign=top>");
                    output.appendFiltered(homologyseq.getSeqDefinition());
                    output.appendFiltered("\n</TD>");
                    output.appendFiltered("\n<TD align=center valign=top>");
                    // The score links to the in-page anchor that parseAlignments writes for a hit
                    // header whose id matches this accession.
                    output.appendFiltered((new StringBuilder("\n<a href='#")).append(homologyseq.getAccession()).append("'>").toString());
                    output.appendFiltered(homologyseq.getScore());
                    output.appendFiltered("\n</a>");
                    output.appendFiltered("\n</TD>");
                    output.appendFiltered("\n<TD valign=top>");
                    output.appendFiltered("\n&nbsp;&nbsp;");
                    output.appendFiltered("\n</TD>");
                    output.appendFiltered("\n<TD align=center valign=top>");
                    output.appendFiltered(homologyseq.getEValue());
                    output.appendFiltered("\n</TD>");
                    output.appendFiltered("\n</TR>");
                }
            }
            // Reads the thread's interruption flag, which is checked at the top of the next
            // iteration.
            interrupted = Thread.currentThread().isInterrupted();
        } while(true);
        output.appendFiltered("\n</TABLE>");
        output.appendFiltered("\n<BR>");
        output.appendFiltered("\n<BR>");
        output.appendFiltered("\n<BR>");
        return;
    }


    /**
     * Splits a summary line into reference, accession, description, score and E value, appends a
     * CHomologySeq to sequences, and returns true. For "gi|123|ref|NM_000001.2| Some gene 52.0
     * 3e-05" it gives reference "gi|123|ref|NM_000001.2|", accession "NM_000001", E value "3e-05",
     * score "52.0" and description "Some gene". A first token without '|' is used whole as the
     * accession.
     */
    private boolean parseSequenceLine(String s)
    {
        CHomologySeq homologyseq = new CHomologySeq();
        StringBuffer stringbuffer = new StringBuffer();
        StringTokenizer stringtokenizer = new StringTokenizer(s);
        String accession = "";
        String s2 = stringtokenizer.nextToken().trim();
        homologyseq.setSeqReference(s2);
        String s1 = s2;
        // the accession is the field before the last '|', without its version suffix
        if(s2.indexOf("|") != -1)
        {
            s1 = s2.substring(0,s2.lastIndexOf("|"));
            if(s1.substring(s1.lastIndexOf("|") + 1).contains("."))
                s1 = s1.substring(s1.lastIndexOf("|") + 1, s1.lastIndexOf("."));
            else
                s1 = s1.substring(s1.lastIndexOf("|") + 1);

        }
        homologyseq.setAccession(s1);
        // rest of the line: description, score and E value separated by spaces
        s1 = stringtokenizer.nextToken("\n").trim();
        // The E value is the last space-separated word; a remainder with no space makes
        // lastIndexOf return -1 and substring throw.
        s2 = s1.substring(s1.lastIndexOf(" ")).trim();
        s2 = s2.trim();
        homologyseq.setEValue(s2);
        // Removing the last word twice strips the E value and then the score, leaving the
        // description.
        s1 = s1.substring(0, s1.lastIndexOf(" ")).trim();
        s2 = s1.substring(s1.lastIndexOf(" ")).trim();
        homologyseq.setScore(s2);
        s1 = s1.substring(0, s1.lastIndexOf(" ")).trim();
        s2 = s1;
        homologyseq.setSeqDefinition(s2);
        try
        {
            // A description of exactly "0.0" marks the record unchecked; equals does not throw, so
            // the catch is not reached from this test.
            if(s2.equals("0.0")) {
                homologyseq.setChecked(false);
            }
        }
        catch(NumberFormatException numberformatexception)
        {
            numberformatexception.printStackTrace();
            homologyseq.setChecked(true);
        }
        // Only the first three parsed lines add an entry to summaryList.
        if(summaryList.size() < 3)
            summaryList.add(stringbuffer.toString().trim());
        sequences.add(homologyseq);
        return true;
    }


    /**
     * Reads one hit's alignment section, writes each line as table rows, and returns the regions
     * found for seqmodel. flag holds the mismatch result used as each region's checked state,
     * flag1 skips the rest of the loop for a line already joined to the description, flag2 stops
     * copying Length, Score and Strand lines after the "Database:" footer, flag3 marks the match
     * line between a Query and a Sbjct line, and flag4 asks for a rule before the next Score line
     * of the same hit.
     */
    private List parseAlignments(CHomologySeq seqmodel, String link)
        throws IOException
    {
    	
        ArrayList result = new ArrayList();
        String s = "";
        if(!checkInterrupted())
            seqmodel.setChecked(true);
        // A region of (-1, -1) means no block has been collected yet.
        HomologyRegion current = new HomologyRegion(-1, -1);
        HomologyRegion region = null;
        String s3 = "";
        boolean flag = true;
        boolean flag1 = true;
        boolean flag2 = false;
        boolean flag3 = false;
        boolean flag4 = false;
        int scoreCount = 0;
        int k = 0;
        float identities = 0.0F;
        try
        {
            while(!checkInterrupted() && (s = reader.readLine()) != null) 
            {
                // A line containing both ">" and "|" starts a new hit and becomes its title row.
                if(s.indexOf(">") != -1 && s.indexOf("|") != -1)
                {
                    int l = s.lastIndexOf("|");
                    // Assumes ">" is the first character; ">gi|123|ref|NM_000001.2| desc" yields
                    // "NM_000001", which names the anchor targeted by the summary table's score
                    // link.
                    String idPart = s.substring(1, l).trim();

                    if(idPart.contains("."))
                        idPart = idPart.substring(idPart.lastIndexOf("|") + 1, idPart.lastIndexOf("."));
                    else
                        idPart = idPart.substring(idPart.lastIndexOf("|") + 1);
                    String s6 = QueryBundle.getValue("ENTREZ_QUERY_URL");
                    String s8 = (new StringBuilder(String.valueOf(s6))).append(idPart).toString();
                    if(!firstHit)
                    {
                        output.appendFiltered("\n<TR>");
                        output.appendFiltered("\n<TD valign=bottom colspan=4>");
                        output.appendFiltered("\n<hr noshade size='1'>");
                        output.appendFiltered("\n</TD>");
                        output.appendFiltered("\n</TR>");
                    } else
                    {
                        firstHit = false;
                    }
                    output.appendFiltered("\n<TR class=toprow>");
                    output.appendFiltered("\n<TD valign=top colspan=4>");
                    output.appendFiltered((new StringBuilder("\n<a name=")).append(idPart).append("></a>").toString());
                    output.appendFiltered((new StringBuilder("\n<a href='")).append(s8).append("'>").toString());
                    output.appendFiltered(s.substring(1, l + 1).trim());
                    output.appendFiltered("\n</a>");
                    // The description is held back so that the next line can be joined to it.
                    pendingDescription = s.substring(l + 1).trim();
                } else
                {
                    if(pendingDescription.length() > 0)
                    {
                        // A following non-blank line without "Length" is treated as the wrapped
                        // rest of the description.
                        if(s.length() > 0 && (s.indexOf("Length") == -1))
                        {
                            output.appendFiltered((new StringBuilder("&nbsp;&nbsp;")).append(pendingDescription).append(" ").append(s).toString());
                            // This same line then falls to the branch below, where flag1 being
                            // false only resets it, so the joined text is not copied again as a
                            // Length, Score or Strand row.
                            flag1 = false;
                        } else
                        {
                            output.appendFiltered((new StringBuilder("&nbsp;&nbsp;")).append(pendingDescription).toString());
                        }
                        output.appendFiltered("\n</TD>");
                        output.appendFiltered("\n</TR>");
                        pendingDescription = "";
                    }
                    // A Query line is written as four cells: label, start, sequence and end; a
                    // missing token throws NoSuchElementException, which is caught below and ends
                    // this hit with the regions collected so far.
                    if(s.indexOf("Query") != -1)
                    {
                        flag3 = true;
                        flag4 = true;
                        StringTokenizer stringtokenizer1 = new StringTokenizer(s);
                        output.appendFiltered("\n<TR>");
                        output.appendFiltered("\n<TD valign=bottom width=8%>");
                        output.appendFiltered(stringtokenizer1.nextToken());
                        output.appendFiltered("\n</TD>");
                        output.appendFiltered("\n<TD valign=bottom width=5%>");
                        output.appendFiltered(stringtokenizer1.nextToken());
                        output.appendFiltered("\n</TD>");
                        output.appendFiltered("\n<TD valign=bottom>");
                        String s5 = stringtokenizer1.nextToken();
                        // column where the sequence starts, used to align the match line below
                        k = s.indexOf(s5);
                        output.appendFiltered(s5.toUpperCase(Locale.ENGLISH));
                        output.appendFiltered("\n</TD>");
                        output.appendFiltered("\n<TD valign=bottom halign=left width=80%>");
                        output.appendFiltered((new StringBuilder("&nbsp;&nbsp;")).append(stringtokenizer1.nextToken()).toString());
                        output.appendFiltered("\n</TD>");
                        output.appendFiltered("\n</TR>");
                    } else
                    {
                        if(s.indexOf("Sbjct") != -1)
                        {
                            s = s.replace("Sbjct", "Subjct");
                            flag3 = false;
                            StringTokenizer stringtokenizer2 = new StringTokenizer(s);
                            output.appendFiltered("\n<TR>");
                            output.appendFiltered("\n<TD valign=bottom width=8%>");
                            output.appendFiltered(stringtokenizer2.nextToken());
                            output.appendFiltered("\n</TD>");
                            output.appendFiltered("\n<TD valign=bottom width=5%>");
                            output.appendFiltered(stringtokenizer2.nextToken());
                            output.appendFiltered("\n</TD>");
                            output.appendFiltered("\n<TD valign=bottom >");
                            output.appendFiltered(stringtokenizer2.nextToken().toUpperCase(Locale.ENGLISH));
                            output.appendFiltered("\n</TD>");
                            output.appendFiltered("\n<TD valign=bottom halign=left width=80%>");
                            output.appendFiltered((new StringBuilder("&nbsp;&nbsp;")).append(stringtokenizer2.nextToken()).toString());
                            output.appendFiltered("\n</TD>");
                            output.appendFiltered("\n</TR>");
                            output.appendFiltered("\n<TR>");
                            output.appendFiltered("\n<TD valign=bottom colspan=4>");
                            output.appendFiltered("<BR>");
                            output.appendFiltered("\n</TD>");
                            output.appendFiltered("\n</TR>");
                        } else
                        if(flag3)
                        {
                            output.appendFiltered("\n<TR>");
                            output.appendFiltered("\n<TD valign=bottom width=8%>");
                            output.appendFiltered("");
                            output.appendFiltered("\n</TD>");
                            output.appendFiltered("\n<TD valign=bottom width=5%>");
                            output.appendFiltered("");
                            output.appendFiltered("\n</TD>");
                            output.appendFiltered("\n<TD valign=bottom >");
                            // Cutting at the Query sequence column and turning spaces into &nbsp;
                            // keeps the match marks under the right bases, since HTML would
                            // collapse the spaces.
                            s = s.substring(k);
                            StringBuffer stringbuffer = new StringBuffer("");
                            for(int j = 0; j < s.length(); j++)
                            {
                                char c = s.toString().charAt(j);
                                if(c != ' ')
                                    stringbuffer.append(s.toString().charAt(j));
                                else
                                    stringbuffer.append("&nbsp;");
                            }

                            output.appendFiltered(stringbuffer.toString());
                            output.appendFiltered("\n</TD>");
                            output.appendFiltered("\n<TD valign=bottom halign=left width=80%>");
                            output.appendFiltered("");
                            output.appendFiltered("\n</TD>");
                            output.appendFiltered("\n</TR>");
                        } else
                        {
                            // A Score line after an alignment block draws a rule between two
                            // alignments of the same hit.
                            if(s.indexOf("Score") != -1 && flag4)
                            {
                                output.appendFiltered("\n<TR>");
                                output.appendFiltered("\n<TD valign=bottom colspan=4>");
                                output.appendFiltered("\n<hr noshade size='1'>");
                                output.appendFiltered("\n</TD>");
                                output.appendFiltered("\n</TR>");
                                flag4 = false;
                            }
                            if(flag1)
                            {
                                // The "Database:" footer marks the end of all alignments and
                                // clears errorOccurred.
                                if(s.indexOf("Database:") != -1)
                                {
                                    flag2 = true;
                                    errorOccurred = false;
                                    output.appendFiltered("\n<TR>");
                                    output.appendFiltered("\n<TD valign=bottom colspan=4>");
                                    output.appendFiltered("\n<hr noshade size='1'>");
                                    output.appendFiltered("\n</TD>");
                                    output.appendFiltered("\n</TR>");
                                }
                                if(!flag2 && ((s.indexOf("Length") != -1) || s.indexOf("Score") != -1 || s.indexOf("Strand") != -1))
                                {
                                    output.appendFiltered("\n<TR>");
                                    output.appendFiltered("\n<TD valign=top colspan=4>");
                                    output.appendFiltered((new StringBuilder(String.valueOf(s))).append(System.getProperty("line.separator")).toString());
                                    output.appendFiltered("\n</TD>");
                                    output.appendFiltered("\n</TR>");
                                    if(s.indexOf("Strand") != -1)
                                    {
                                        output.appendFiltered("\n<TR>");
                                        output.appendFiltered("\n<TD valign=top colspan=4>");
                                        output.appendFiltered("<BR>");
                                        output.appendFiltered("\n</TD>");
                                        output.appendFiltered("\n</TR>");
                                    }
                                }
                            } else
                            {
                                flag1 = true;
                            }
                        }
                    }
                }
                // A Score, header or footer line closes the pending region and adds it to the
                // result; on a header line the method returns, since the next hit has begun.
                if(s.indexOf("Score") != -1 || (s.indexOf(">") != -1) || s.indexOf("Database:") != -1)
                {
                    lastLine = s;
                    if(current.getFromVal() != -1 && current.getToVal() != -1)
                    {
                        addToList(result, ((Object) (current)));
                        if(s.indexOf(">") != -1)
                            return result;
                    }
                }
                // This runs after the output branches above, so a Score line is both written there
                // and parsed here.
                if(blastVariant == 2 && (s.indexOf("Score") != -1) || blastVariant == 1 && s.indexOf("Score") != -1 || blastVariant == 3 && s.indexOf("Score") != -1)
                {
                    scoreCount++;
                    s3 = parseExpectValue(s);
                    // Reads the Identities line directly, so that line is written here and never
                    // passes through the loop's own checks.
                    String s2 = reader.readLine();
                    identities = parseIdentityPercent(s2);
                    seqmodel.setIdentities(identities);
                    output.appendFiltered("\n<TR>");
                    output.appendFiltered("\n<TD valign=top colspan=4>");
                    output.appendFiltered((new StringBuilder(String.valueOf(s2))).append(System.getProperty("line.separator")).toString());
                    output.appendFiltered("\n</TD>");
                    output.appendFiltered("\n</TR>");
                    flag = hasMismatches(s2);
                    // Only the first Score line of the hit, with format type 2 and totalLetters
                    // other than 1, sets the sequence's checked state from the mismatch result.
                    if(scoreCount == 1 && settings.getFormatType() == 2 && totalLetters != 1)
                        seqmodel.setChecked(flag);
                } else
                if(s.indexOf("Query") != -1 || s.indexOf("Query:") != -1)
                {
                    HomologyRegion region2 = parseRegion(s);
                    region2.setEVal(s3);
                    region2.setChecked(flag);
                    region2.setIdentities(identities);
                    region2.setChecked(flag);
                    region = region2;
                    // consecutive query blocks are merged into one region
                    if(current.getFromVal() == -1 && current.getToVal() == -1)
                        current = region;
                    else
                    if((current.getToVal() + 1) == region.getFromVal())
                        current.setToVal(region.getToVal());
                    else
                        current = region;
                }
            }
        }
        catch(NoSuchElementException nosuchelementexception)
        {
            // Marks the report as malformed for buildResults, which then writes the error table.
            errorOccurred = true;
            nosuchelementexception.printStackTrace();
        }
        return result;
    }

    /**
     * Returns false only when the matched count equals the query length and the identity is
     * exactly 100 percent. "Identities = 20/20 (100%)" splits into "Identities", "20", "20",
     * "100", so with a query length of 20 the result is false. A parse failure returns true.
     */
    private boolean hasMismatches(String s)
    {
        boolean flag = true;
        try
        {
            StringTokenizer stringtokenizer = new StringTokenizer(s, " =/(%)");
            stringtokenizer.nextToken();
            int i = NumberFormat.getNumberInstance().parse(stringtokenizer.nextToken()).intValue();
            stringtokenizer.nextToken();
            float f = Float.parseFloat(stringtokenizer.nextToken());
            if(settings.getQueryLength() != i || f != 100F)
                flag = true;
            else
                flag = false;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return flag;
    }

    /**
     * "Score = 40.1 bits (20), Expect = 3e-05" yields "3e-05"; a line without "Expect" makes
     * substring throw, and the result is an empty string.
     */
    private String parseExpectValue(String s)
    {
        String result = "";
        try
        {
            s = s.substring(s.indexOf("Expect"), s.length());
            StringTokenizer stringtokenizer = new StringTokenizer(s, " =");
            stringtokenizer.nextToken();
            result = stringtokenizer.nextToken();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * "Identities = 20/20 (100%)" splits on the brackets and percent sign into "Identities = 20/20
     * " and "100", giving 100.0. A null line or a parse failure gives 0.0.
     */
    private float parseIdentityPercent(String s)
    {
        float result = 0.0F;
        try
        {
            StringTokenizer stringtokenizer = new StringTokenizer(s, "(%)");
            stringtokenizer.nextToken();
            String s1 = stringtokenizer.nextToken();
            result = Float.parseFloat(s1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * For "Query  1  ACGTACGT  8", the token after the Query label gives the start 1, and the next
     * non-Query token triggers a read to the last token, giving the end 8. Non-numeric tokens make
     * Integer.parseInt throw.
     */
    private HomologyRegion parseRegion(String s)
    {
        StringTokenizer stringtokenizer = new StringTokenizer(s);
        int i = -1;
        int j = -1;
        while(stringtokenizer.hasMoreTokens())
        {
            String s1 = stringtokenizer.nextToken();
            if(s1.indexOf("Query") != -1 || s1.indexOf("Query:") != -1)
                i = Integer.parseInt(stringtokenizer.nextToken());
            else
            {
                String s2 = "";
                while(stringtokenizer.hasMoreTokens())
                    s2 = stringtokenizer.nextToken();
                j = Integer.parseInt(s2);
            }
        }
        HomologyRegion result = new HomologyRegion(i, j);
        return result;
    }


    /**
     * Returns the program type captured by buildResults, or 0 before that call.
     */
    public int getSavedType()
    {
        return savedType;
    }

    /**
     * Appends and returns true in every case.
     */
    private boolean addToList(List list, Object obj)
    {
        list.add(obj);
        return true;
    }

    /**
     * Thread.isInterrupted does not clear the flag, so once the thread is interrupted every later
     * check returns true.
     */
    private boolean checkInterrupted()
    {
        interrupted = Thread.currentThread().isInterrupted();
        return interrupted;
    }

    /**
     * Appends a centered credit paragraph naming AppContext.APP_TITLE with an external link, then
     * returns the whole page; it should be called after buildResults so the credit ends the page.
     */
    public TextBuffer finishOutput()
    {
        output.appendFiltered((new StringBuilder("\n<BR><p align=center>Customized BLAST results HTML output format, designed by ")).append(AppContext.APP_TITLE).append(", <a href='http://www.vendor.example' target='_Blank'>Vendor Labs<a>.").toString());
        return output;
    }

    /**
     * Has an empty body, so running the class directly does nothing.
     */
    public static void main(String[] args) {

    }

}
