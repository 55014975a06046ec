package com.dorratra.introscope.agent.tagscripttool;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JOptionPane;

public class TagScript {

	/**
	 * feedback must stay declared above localizer. Static fields initialise in textual order, and
	 * makeStringLocalizer uses feedback.
	 */
	private static IModuleFeedbackChannel feedback = new SystemOutFeedbackChannel(TagScript.class.getName());
	private static IStringLocalizer localizer = makeStringLocalizer(feedback);
	
	private boolean production = false;
	private boolean untag = false;
	public String StartTransaction_Text  = "lr_start_transaction(";
    public int StartTransactionName_ArgIndex = 0;
    public String StopTransaction_Text;
    public int StopTransactionName_ArgIndex = 0;
    public String StartFunctionText;
    public String EndFunctionText0   = "return 0";
    public String EndFunctionText1   = "return 1";
    public String EndFunctionText2   = "return 2";
    public String EndFunctionText3   = "return -1";
    private boolean headerAlreadyProcessed = false;
    private String lineAfterHeader = null;  //set by processLine when it has read ahead to insert the header
	
    public String TagTransactionCmd = "lr_save_string("; 
    public String TagTransactionCmd_RestOfLineString = " ,\"currentTransaction\");";
    public String TagTransactionCmd_pre = "lr_save_string(lr_eval_string(\"{currentTransaction}\"),\"previousTransaction\");";
    public String TagTransactionCmd_post = "web_add_auto_header (\"Synthetic_Transaction\",lr_eval_string(\"{currentTransaction}\"));";

    public static String CA_TAG = "auto-added for CA APM Synthetic Transaction Breakdown Tracing";
    public static String WarningMessage = "(DO NOT MANUALLY MODIFY TEXT BELOW...)";

    public String EndTagTransaction_Text  = "lr_end_transaction(";
    public String EndTagTransaction       = "web_add_auto_header (\"Synthetic_Transaction\",lr_eval_string(\"{previousTransaction}\"));";
    
    public String methodFileHeader = "";

	/**
	 * Entry point: reads the mode from the command line and either tags/untags a file or starts the GUI.
	 */
	public static void main(String[] args) {
		{
			String VERSION = localizer.IStringLocalizer_getFormattedLocalizedString("TagScript.Version",
	  				localizer.IStringLocalizer_getLocalizedString("Release_String_Key"),
	  				localizer.IStringLocalizer_getLocalizedString("Build_Number_String_Key"));

			System.out.println(VERSION);
		}
		
		if (args.length == 1) {
			if ("-gui".equals(args[0])) {
				new TagScript();
			} else {
				displayHelpMessage();
			}
		} else {
			int requiredNumberOfArgs = 2;
			int sourceArg = 0;
			int destArg = 1;

			boolean prodMode = false;
			boolean untag = false;
			
			if (args.length > 0 && "-production".equals(args[0])) {
				requiredNumberOfArgs = 3;
				sourceArg = 1;
				destArg = 2;
				prodMode = true;
			}

			if (args.length > 0 && "-performance".equals(args[0])) {
				requiredNumberOfArgs = 3;
				sourceArg = 1;
				destArg = 2;
			}

			if (args.length > 0 && "-untag".equals(args[0])) {
				requiredNumberOfArgs = 3;
				sourceArg = 1;
				destArg = 2;
				untag = true;
			}
			
			// A recognised flag needs exactly three arguments. Without a flag, exactly two are
			// needed and the first must not start with '-'. -performance is the same as giving no
			// flag.
			if (args.length == requiredNumberOfArgs && (requiredNumberOfArgs == 3 || !args[0].startsWith("-"))) {
				new TagScript(
						new File(args[sourceArg]),
						new File(args[destArg]),
						prodMode,
						untag,
						false);
			} else {
				displayHelpMessage();
			}
		}

		// The exit status is 0 in every case, including errors the constructor only logs.
		System.exit(0);
	}
	
	public static void displayHelpMessage() {
		System.out.println(localizer.IStringLocalizer_getLocalizedString("TagScript.Usage"));
	}

	private static IStringLocalizer makeStringLocalizer(IModuleFeedbackChannel feedback) {
		String[] resourceBundleList = {
				"com.dorratra.introscope.agent.tagscripttool.properties.TagScriptStrings",
				"com.dorratra.introscope.agent.tagscripttool.properties.TagScriptReleaseStrings"
		};
		return new MultipleResourceBundleStringLocalizer(feedback,TagScript.class.getClassLoader(),resourceBundleList);
	}

	public TagScript() {
		boolean prodMode = false;
		Frame dummyFrame = new Frame();

		String tagToolName = localizer.IStringLocalizer_getLocalizedString("TagScript.Tag");
		String untagToolName = localizer.IStringLocalizer_getLocalizedString("TagScript.UnTag");
		
		String tagToolTitle = localizer.IStringLocalizer_getFormattedLocalizedString("TagScript.Title", tagToolName);
		String untagToolTitle = localizer.IStringLocalizer_getFormattedLocalizedString("TagScript.Title", untagToolName);
		
		Object[] options = { 
				localizer.IStringLocalizer_getLocalizedString("TagScript.PerformanceTesting"),
				localizer.IStringLocalizer_getLocalizedString("TagScript.Production"),
				untagToolName
				};
		// Button index 0 is performance testing, 1 is production and 2 is untag.
		int n = JOptionPane.showOptionDialog(
				dummyFrame,
				localizer.IStringLocalizer_getLocalizedString("TagScript.Mode"),
				tagToolTitle,
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,     //do not use a custom Icon
				options,  //the titles of buttons
				options[0]
				);

		// Index 0 leaves both flags false, which tags in performance-testing mode. Closing the
		// dialog ends the program.
		switch (n) {
		case JOptionPane.CLOSED_OPTION:
			System.exit(0);
			break;
		case 1:
			prodMode = true;
			break;
		case 2:
			untag = true;
			break;
		}

		long runCount = 0;
		String dialogTitle = untag ? untagToolTitle : tagToolTitle;
		// Files are processed one after another until the file dialog is cancelled. runCount
		// numbers the dialog titles.
		for (;;) {
			runCount++;
			
			FileDialog fd = new FileDialog(dummyFrame,
					localizer.IStringLocalizer_getFormattedLocalizedString(
							"TagScript.Title",
							dialogTitle,
							Long.toString(runCount)
							),
					FileDialog.LOAD);
			fd.setFile("*.c");
			fd.setVisible(true);
			
			String fileName = fd.getFile();
			if (fileName == null) {
				System.exit(0);
			}
			String filePath = fd.getDirectory() + File.separatorChar + fileName;
			// The same file is used as source and target, so every GUI run tags in place and
			// leaves a .back copy.
			new TagScript(new File(filePath), new File(filePath), prodMode, untag, false);
			fd.dispose();
		}
	}

	/**
	 * Constructor.
	 * @param source input file containing a c-script in LoadRunner
	 * @param target output file
	 */
	public TagScript(File source, File target, boolean PROD, boolean UNTAG, boolean debug) {
		production = PROD;
		untag = UNTAG; 
		headerAlreadyProcessed = false; //reset to false with each file processed

		//use the source filename as the StartFunctionText
		StartFunctionText = source.getName();
		//strip file extension
		int tempInt = StartFunctionText.lastIndexOf(".");
		if (tempInt!=-1) StartFunctionText = StartFunctionText.substring(0, tempInt);
		
		// StartFunctionText is taken from the name before the in-place rename below. Taking it
		// afterwards would turn Action.c into Action.c_<millis>, which would break the function
		// header match.
		buildHeaderMessages(StartFunctionText);
		
		String previousLine = "";
		// Tagging in place: the source is moved to <name>_<millis>.back, read from there, and the
		// result is written under the original name, so the backup keeps the untouched script. If
		// the rename fails, nothing is written.
		if (source.compareTo(target) == 0) {
			File renamedSource = new File(source.getAbsolutePath() + "_" + System.currentTimeMillis() + ".back");
			if (renamedSource != null) {
				if (!source.renameTo(renamedSource)) {
					feedback.error(localizer.IStringLocalizer_getFormattedLocalizedString("TagScript.RenameFailed", source.getAbsolutePath(), renamedSource.toString()));
					return;
				}
			}
			source = renamedSource;
		}
		// Every output line ends in \r\n, whatever line endings the source used.
		try (BufferedReader input = new BufferedReader(new FileReader(source));
				BufferedWriter output = new BufferedWriter(new FileWriter(target))) {
			String currentLine;
			String nextLine;
			boolean moreLines = true;
			boolean oneMoreLine = true;  //prevents the last line from getting lost in the switch

	        // Each pass handles currentLine with nextLine as lookahead. For lines A, B, C the
	        // passes handle A, B and C; the pass for C runs after nextLine is already null, which
	        // is what the oneMoreLine flag allows.
	        currentLine = input.readLine();
	        nextLine = input.readLine();
	        if (nextLine == null) oneMoreLine = false;  //a one-line file takes a single pass
			
	        while ( moreLines == true ) { //go through the loop once for each line of the file
				if (untag == true) {    //untag version
					if (nextLine != null) {
						// The start marker is detected one line ahead, so the line before the
						// block is still written before anything is dropped.
						if (nextLine.indexOf("//" + CA_TAG) != -1) {
							//write the line before the tagged block
							if (currentLine != null) output.write(currentLine + "\r\n");
							// The line right after the start marker is read and dropped unchecked.
							// The loop then blanks lines until nextLine holds the "//end " marker,
							// or the file ends.
							currentLine = input.readLine();	
							boolean bookCased = true;
							while ( bookCased == true ) {
								if (nextLine.indexOf("//end " + CA_TAG) != -1) {
									//process the first line after the end tag
									bookCased = false;
								}
								else {
									currentLine = "";
									nextLine = input.readLine();
								}
								if (nextLine == null) bookCased = false;
							}
							//process the first line after the end
							if (nextLine !=null) {
								// The end marker sits in nextLine. Setting currentLine to null and
								// advancing drops it, because null is never written.
								previousLine = "";
								currentLine = null;  //we do not need this line
								nextLine = input.readLine(); 
							}
							else {
								moreLines = false;
							}
						}
						else {
							if( currentLine != null ) {
								output.write(currentLine + "\r\n");
							}
							previousLine = currentLine;
					    	currentLine = nextLine;
					    	nextLine = input.readLine(); 
						}
					} //end-if (nextLine != null)
					else {
						//last line of the file
						if (currentLine != null) output.write(currentLine + "\r\n");
					} //end-else 
					                     
				} //end-if untag logic
				else {
					//TAG VERSION
					output.write(processLine(currentLine, previousLine, nextLine, input));
					if (lineAfterHeader != null) {
						nextLine = lineAfterHeader;
						lineAfterHeader = null;
					}
					previousLine = currentLine;
					currentLine = nextLine;
					nextLine = input.readLine();
				} //end-else (non-untag - the tagged version)
	    		//check if one line processed after its the last line and then flip, moreLines tests nextLine == null 
				if (oneMoreLine == false) moreLines = false;
	    		if (nextLine == null) oneMoreLine = false;
			} //end-while
			input.close();
			output.close();
		} catch (Exception e) {
			feedback.error(e.getMessage());
			feedback.debug(e.getMessage(), e);
		}
	}

	/**
	 * Returns the text for one input line, ending in \r\n. While inserting the function header it
	 * may read further lines from input itself; it then leaves the line that the header goes before
	 * in lineAfterHeader, for the constructor's loop to go on from.
	 */
	private String processLine(String line, String previousLine, String nextLine, BufferedReader input) throws IOException {
		// Any line that follows a line containing CA_TAG is copied unchanged. The end marker of an
		// earlier tag block contains CA_TAG, so re-tagging an already tagged script adds no second
		// block before its lr_start_transaction or lr_end_transaction line.
		if (previousLine.indexOf(CA_TAG) != -1) {
			return line + "\r\n";
		}

		StringBuilder sb = new StringBuilder();

		//hard-coded to find weird case:  
		//Example:  lr_save_string(lr_eval_string("{PATH_STATICART}resources/web/swimming/1/index.html",H5);">Now Open Your Swimming Survey" , "recordInfo");
		String EXCEPTION_TEXT1 = "\"lr_eval_string(\"{currentTransaction}\")\");";
		// Quotes wrapping an lr_eval_string call are removed, e.g.
		// web_add_auto_header("A","lr_eval_string("{currentTransaction}")"); becomes
		// web_add_auto_header("A",lr_eval_string("{currentTransaction}"));. Such a line is then
		// returned without any other tagging.
		int tempInt = line.indexOf(EXCEPTION_TEXT1);
		if ( tempInt != -1 ) { 
			line = line.substring(0, tempInt);
			line = line + "lr_eval_string(\"{currentTransaction}\"));";
			return line + "\r\n";
		}

		//hard-coded to find weird case: 
		EXCEPTION_TEXT1 = "\"lr_eval_string(\"{previousTransaction}\")\");";
		tempInt = line.indexOf(EXCEPTION_TEXT1);
		if ( tempInt != -1 ) { 
			line = line.substring(0, tempInt);
			line = line + "lr_eval_string(\"{previousTransaction}\"));";
			return line + "\r\n";
		}
		
		if (line.indexOf(StartTransaction_Text) != -1) {
			
			//pick the item at StartTransactionName_ArgIndex in the arg list
			String TransactionName = "UnknownTransaction Name";
			//extract transaction name following StartTransaction_Text
			tempInt = line.indexOf(StartTransaction_Text);
			String[] args = line.substring(tempInt + StartTransaction_Text.length()).split(",");
			// lr_start_transaction("Login"); gives "Login");, then "Login" after the cut at ')'.
			// The quotes are kept, so the result drops straight into lr_save_string. A name
			// holding a comma is cut at the comma.
			if ( args.length > 0 ) TransactionName = args[StartTransactionName_ArgIndex];
			tempInt = TransactionName.indexOf(")");   //clean off first ')'
			if ( tempInt != -1 ) TransactionName = TransactionName.substring(0, tempInt);
			
			sb.append("//" + CA_TAG + " " + WarningMessage);
			sb.append("\r\n\t\t");
			sb.append(TagTransactionCmd_pre);
			sb.append("\r\n\t\t");
			sb.append(TagTransactionCmd);
			sb.append(TransactionName);
			sb.append(TagTransactionCmd_RestOfLineString);
			sb.append("\r\n\t\t");
			sb.append(TagTransactionCmd_post);
			sb.append("\r\n");
			sb.append("//end " + CA_TAG);
			sb.append("\r\n");
			sb.append(line);
			sb.append("\r\n");
			return sb.toString();
		}
		
		// Before each lr_end_transaction, the Synthetic_Transaction header is set back to
		// previousTransaction, which was saved when the matching start was tagged.
		if (line.indexOf(EndTagTransaction_Text) != -1) {
			sb.append("//" + CA_TAG + " " + WarningMessage);
			sb.append("\r\n\t\t");
			sb.append(EndTagTransaction);
			sb.append("\r\n");
			sb.append("//end " + CA_TAG);
			sb.append("\r\n");
			sb.append(line);
			sb.append("\r\n");
			return sb.toString();
		}
		
		boolean processHeader = false;
		if (headerAlreadyProcessed == false) {
			// The header is found once per file: either the previous line names the function (e.g.
			// Action) and this line has '{', or both are on this line.
			if (previousLine.indexOf(StartFunctionText) != -1 && line.indexOf("{") != -1) {
				processHeader = true;
				sb.append(line + "\r\n");
			}

			//look for the full header all on one line
			if (line.indexOf(StartFunctionText) != -1) {
				tempInt = line.lastIndexOf("{");
				if ( tempInt != -1 ) {
					sb.append(line.substring(0, tempInt));
					sb.append(line.substring(tempInt) + "\r\n");
					processHeader = true;
				}
			}

			if (processHeader) {
				//If the file already contains the message (it has already been tagged), don't insert the header again.
				headerAlreadyProcessed = true;
				// A tag block right after the opening brace means the header was already inserted.
				if (nextLine != null && nextLine.indexOf(CA_TAG) != -1) {
					return line + "\r\n";
				}

				if (nextLine == null) {
					return sb.toString();
				}
				
				//insert the header after the C primitive declarations at the start of the function
				while ( true ) {
					// blank lines before the first declaration are copied
					if ( nextLine.trim().length() == 0 ) {
						sb.append(nextLine + "\r\n");
						previousLine = line;
						line = nextLine;
						nextLine = input.readLine();
						if (nextLine == null) {
							//we have reached the end of the file in a single pass, so return this spot
							return sb.toString();
						}
						else {
							//there are still lines in the file to process, time to get the next one
							continue;
						}
					}
					// copy declarations; the first line that is not one (blank lines included) gets the header before it
					while ( true ) {
						if ( isC_Primitive(nextLine) ) {
							sb.append(nextLine + "\r\n");
							previousLine = line;
							line = nextLine;
							nextLine = input.readLine();
							if (nextLine == null) {
								//we have reached the end of the file in a single pass, so return this spot
								return sb.toString();
							}
						}
						else {
							// A tag block after the declarations means the header was already inserted.
							if (nextLine.indexOf(CA_TAG) == -1) {
								sb.append("//" + CA_TAG + " " + WarningMessage);
								sb.append("\r\n");
								sb.append(methodFileHeader);
								sb.append("\r\n");
								sb.append("//end " + CA_TAG + "\r\n");
							}
							lineAfterHeader = nextLine;
							return sb.toString();
						}
					}
				} //end-while
			} //end-if(processHeader)
		} //end-if (headerAlreadyProcessed == false)

		boolean processEnd = false;
		// This is a substring match, so "return 10" or "return 2;" also count as a function end.
		// Such a line gets a block that resets currentTransaction to "default".
		if (line.indexOf(EndFunctionText0) != -1) processEnd = true;
		if (line.indexOf(EndFunctionText1) != -1) processEnd = true;
		if (line.indexOf(EndFunctionText2) != -1) processEnd = true;
		if (line.indexOf(EndFunctionText3) != -1) processEnd = true;

		if (processEnd) {
			sb.append("//" + CA_TAG + " " + WarningMessage);
			sb.append("\r\n\t\t");
			sb.append(TagTransactionCmd);
			sb.append("\"default\"");
			sb.append(TagTransactionCmd_RestOfLineString);
			sb.append("\r\n\t\t");
			sb.append(TagTransactionCmd_post);
			sb.append("\r\n");
			sb.append("//end " + CA_TAG + "\r\n");
			sb.append(line);
			sb.append("\r\n");
			return sb.toString();
		}
		
		sb.append(line);
		sb.append("\r\n");
		return sb.toString();
	} //end-processLine()

	/**
	 * Method to build the text header inserted at the start of the function.
	 * @param functionName transaction name saved as currentTransaction
	 */
	private void buildHeaderMessages(String functionName) {
		//different sections for Production vs. Performance Testing
		if (production == false) {
			// The performance-testing header identifies the vuser by group, id and scenario. The
			// production header identifies it by host name only. In both, functionName is placed
			// inside a C string literal as is.
			methodFileHeader = "\t\t   int id, scid;\r\n" + 
							   "\t\t   char *vuser_group;\r\n" +
							   "\t\t   char vuserOverview[255];\r\n" +
							   "\t\t   lr_whoami(&id, &vuser_group, &scid);\r\n" +
							   "\t\t   sprintf( vuserOverview, \"Vuser=[%s][%d] Scenario=%d\", vuser_group, id, scid);\r\n" +
							   "\t\t   web_add_auto_header (\"SyntheticID\", vuserOverview);\r\n" + 
							   "\t\t   lr_save_string(\"" + functionName + "\",\"currentTransaction\");\r\n" +
							   "\t\t   web_add_auto_header (\"Synthetic_Transaction\",lr_eval_string(\"{currentTransaction}\"));\r\n" +
							   "\t\t   //You can manually uncomment the line below if you want to trace by individual vuser\r\n" +
							   "\t\t   //web_add_auto_header (\"Synthetic_Trace_By_Vuser\",vuserOverview);";
		} else {
			methodFileHeader = "\t\t   char *vuser_host;\r\n" +
							   "\t\t   char vuserOverview[255];\r\n" +
							   "\t\t   vuser_host = lr_get_host_name();\r\n" +
							   "\t\t   sprintf( vuserOverview, \"Vuser Host=%s\", vuser_host);\r\n" +
							   "\t\t   web_add_auto_header (\"SyntheticID\", vuserOverview);\r\n" +
							   "\t\t   lr_save_string(\"" + functionName + "\",\"currentTransaction\");\r\n" +
							   "\t\t   web_add_auto_header (\"Synthetic_Transaction\",lr_eval_string(\"{currentTransaction}\"));\r\n" +
							   "\t\t   //You can manually uncomment the line below if you want to trace by individual vuser\r\n" +
							   "\t\t   //web_add_auto_header (\"Synthetic_Trace_By_Vuser\",vuserOverview);";
		}
	}
	
	/**
	 * Helper method to determine if a given line declares a C primitive
	 * @param line used to test if it is a C primitive
	 * @return boolean C primitive 
	 */
	public boolean isC_Primitive(String line) {
		// Matches anywhere in the line, including inside string literals or words such as "print
		// ". Any such line counts as a declaration.
		int NO = -1;
		
		if ( line.indexOf("char ") != NO )  return true;
		if ( line.indexOf("short ") != NO )  return true;
		if ( line.indexOf("int ") != NO )  return true;
		if ( line.indexOf("long ") != NO )  return true;
		
		if ( line.indexOf("char*") != NO )  return true;
		if ( line.indexOf("short*") != NO )  return true;
		if ( line.indexOf("int*") != NO )  return true;
		if ( line.indexOf("long*") != NO )  return true;
		
		if ( line.indexOf("char *") != NO )  return true;
		if ( line.indexOf("short *") != NO )  return true;
		if ( line.indexOf("int *") != NO )  return true;
		if ( line.indexOf("long *") != NO )  return true;
		
		if ( line.indexOf("char[") != NO )  return true;
		if ( line.indexOf("short[") != NO )  return true;
		if ( line.indexOf("int[") != NO )  return true;
		if ( line.indexOf("long[") != NO )  return true;
		
		if ( line.indexOf("char [") != NO )  return true;
		if ( line.indexOf("short [") != NO )  return true;
		if ( line.indexOf("int [") != NO )  return true;
		if ( line.indexOf("long [") != NO )  return true;
		
		return false;
	}
}
