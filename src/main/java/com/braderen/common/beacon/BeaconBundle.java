package com.braderen.common.beacon;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * This class is used to access resource bundle values.
 */
public class BeaconBundle extends ListResourceBundle {

   /**
    * Loaded once when the class initialises; getBundle finds this same class by name, so the keys
    * come from the messages table below.
    */
   private static ResourceBundle bundle = ResourceBundle.getBundle("com.braderen.common.beacon.BeaconBundle");
   /**
    * <p>
    * Returns the shared resource bundle held in the static member
    * variable <code>bundle</code>.
    * </p>
    *
    * @return a reference to the shared resource bundle
    */
   public static ResourceBundle getSharedBundle() {
      return bundle;
   }

   /**
    * <p>
    * The value for the property specified by the key parameter is returned
    * from the shared resource bundle.
    * </p>
    *
    * @return the String property value for the specified key.
    */

   public static String getValue(String aKey) {
      // Throws MissingResourceException for a key that is not in messages.
      return bundle.getString(aKey);
   }

   /**
    * Returns the values of this BeaconBundle.
    *
    * @return a two-dimensional array of Objects, da[x][0] is a String key
    *         and da[x][1] is the corresponding value.
    *         The array is never empty.
    */
   public Object[][] getContents() {
      return messages;
   }

   /**
    * Some values are message prefixes that callers complete, such as BCN_ADD_ERR_SMLSEQ, which is
    * followed by a length and ").". BEACON_DG_LIM is a number stored as text, and the URL entries
    * name the external folding services used.
    */
   static final Object[][] messages = {
	   {"BEACON","beacon"},
       {"INSUFF_SENSE_DIFF",
	        "Invalid SNP position, insufficient difference between sense primer and beacon."},
	        {"SNP_IN_SENSE_PRIMER",
	         "No beacon found: Sense primer overlaps selected SNP."},
	         {"SNP_OUT_OF_AMPLICON",
	   		      "No beacon found: Selected SNP is outside the amplicon."},
	   		      {"INSUFF_ANTI_DIFF",
                   "Invalid SNP position, insufficient difference between anti-sense primer and beacon."},
	   		      {"SNP_IN_ANTI_PRIMER",
	   		    	"No beacon found: Anti-sense primer overlaps selected SNP."},
	   		    	{"SMALL_BEACON_AMPLICON",
						"Amplicon is too short to design beacon."},
	   		      {"PROBES_NOT_FOUND", "No qualifying beacons found for this sequence."},
	   		      {"CORNER_HAIRPIN_BOND_MSG", "No suitable beacon found: Rejected due to complementary bases at the end."},
	   		   {"USER_OFFLINE", "Connection with the server could not be established, check the network connection."},
	   		   {"IO_EXCEPTION", "Error in downloading, request could not be processed by the server, try again later."},
	   		   {"BEACON_ERROR_CROSSDIMER", "No suitable beacon found: Failed in multiplexing (Cross Dimer \u0394G >"},
	   		   {"BEACON_DG_LIM","-6.0"},
	   		   {"KCAL_LBL", "-kcal/mol"},
	   		   {"QUIKFOLD_RESULT_URL", "http://frontend.bioinfo.rpi.edu/applications/mfold/results/mfoldq/"},
	   		   {"QUIKFOLD_RESULT_EXT", ".out.html"},
	   		   {"QUIKFOLD_CGI_URL", "http://mfold.bioinfo.rpi.edu/cgi-bin/quikfold-3.1.cgi?UNITS=mM&NA=Fold+DNA"},
	   		   {"QUIKFOLD_CGI_URL_POST_METHOD", "http://www.fold-server.example/fold/servlet/com.braderen.tempstruct.services.TemplateStructServlet"},
	   		   {"QUIKFOLD_CGI_URL_POST_METHOD_FIXED_PARAMS", "UNITS=mM&NA=Fold+DNA"},
	   		   {"NASBA_QUIKFOLD_CGI_URL", "http://mfold.bioinfo.rpi.edu/cgi-bin/quikfold-3.1.cgi?PERCENT=100&UNITS=mM&NA=Fold+DNA"},
	   		   {"NASBA_QUIKFOLD_CGI_URL_POST_METHOD", "http://mfold.bioinfo.rpi.edu/cgi-bin/quikfold-3.1.cgi"},
	   		   {"NASBA_QUIKFOLD_CGI_URL_POST_METHOD_FIXED_PARAMS", "PERCENT=100&UNITS=mM&NA=Fold+DNA"},
	   		   {"QUIKFOLD_PAGE_URL", "http://www.bioinfo.rpi.edu/applications/mfold/old/rna/form3.cgi"},
	   		   {"BCN_ADD_ERR_SMLSEQ", "Beacon could not be added. Sequence length is too short ("},
	   		   {"SMALL_MANUUAL_BEACON_AMPLICON", "Amplicon is too short to add beacon."},
	   		   {"BEACON_NOT_FOUND_IN_AMPL",
                   "The specified beacon sequence could not be found in the selected amplicon."},
	   		   {"BEACON_NOT_FOUND", "Specified Beacon sequence could not be found in the template."},
	   		   {"T7RNAPOLYMERASE", "AATTCTAATACGACTCACTATAGGG"},
	   		   {"EVAL_ONLY_SENSE_BEACON_NASBA", "While evaluating Beacons for NASBA, please add sense Beacons only."},
			   {"BEACON_NOT_COMPATIABLE_IN_AMPL",
   	                  	  "The beacon and primers are not compatible with each other.\nDisplay beacon properties?"},
	   		   {"BEACON_NOT_COMPATIBLE_STATUS_MSG",
                   		  "The beacon and primers are not compatible with each other."},
   };
}
