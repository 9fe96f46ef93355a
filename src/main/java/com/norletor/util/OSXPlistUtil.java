/*
 * Reads, writes and removes single top-level entries of an XML property list by plain text search
 * rather than XML parsing. The read, set and remove paths load the whole file as UTF-8 into one
 * string and find the exact <key>name</key> element. The text from that key up to the next <key>
 * (or </dict>) is treated as the key's value region. Getters return the text between the matching
 * type tags in that region, while setPropertyValue and removeProperty splice a new string and
 * rewrite the whole file. Type codes choose the tag pair, and array and dict values are neither
 * returned nor written.
 */
package com.norletor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class OSXPlistUtil {
	public static final String INSTALL_PLIST_DIR = "/System/Library/SMART Technologies/";
	public static final String SMART_IDEAS_INSTALL_PLIST_LOCATION = "/System/Library/SMART Technologies/SMARTIdeas.plist";
	public static final String SMART_BOARD_INSTALL_PLIST_LOCATION = "/System/Library/SMART Technologies/SMARTBoard.plist";;
	
	/**
	 * Only static methods are offered; the private constructor keeps callers from creating
	 * instances.
	 */
	private OSXPlistUtil() {
	}
	
	/**
	 * Returns null when the plist is missing or unreadable, lacks a Path key, or holds Path in an
	 * element other than string.
	 */
	public static String getSMARTBoardInstallDir() {
		return getStringPropertyValue(new File(SMART_BOARD_INSTALL_PLIST_LOCATION), "Path");
	}
	
	public static String getSMARTIdeasInstallDir() {
		return getStringPropertyValue(new File(SMART_IDEAS_INSTALL_PLIST_LOCATION), "Path");
	}
	
	/**
	 * Parses the text inside the integer tags, so <integer>42</integer> gives 42. A missing key, a
	 * value in another element type, or text such as 4x or " 42" gives null.
	 */
	public static Integer getIntegerProperty(File plistFile, String key) {		
		Object value = getPropertyValue(plistFile, key, PLIST_PROPERTY_INTEGER_TYPE);
		
		if(value instanceof Integer) {
			return (Integer) value;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns the raw text between the string tags that follow the key, or null. Entities such as
	 * &amp; are returned as written.
	 */
	public static String getStringPropertyValue(File plistFile, String key) {				
		Object value = getPropertyValue(plistFile, key, PLIST_PROPERTY_STRING_TYPE);
		
		if(value instanceof String) {
			return (String) value;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns the text inside the data tags exactly as it appears in the file, without decoding
	 * it, or null on any miss.
	 */
	public static String getDataPropertyValue(File plistFile, String key) {
		Object value = getPropertyValue(plistFile, key, PLIST_PROPERTY_DATA_TYPE);
		
		if(value instanceof String) {
			return (String) value;
		}
		else {
			return null;
		}
	}
	
	//Array and dict types are not returned
	public static Object getPropertyValue(File plistFile, String key, int type) {		
		Object value = null;
		
		if(plistFile.exists() && plistFile.canRead()) {
			try {
				FileInputStream fileInputStream = new FileInputStream(plistFile);
			    // Decodes UTF-8, as every writer in this class encodes.
			    InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
		
			    StringBuffer entirePropertyBuffer = new StringBuffer();
		
				char[] charArray = null;
				int numCharsRead = 0;
				// Reads in 4096-char chunks until read returns -1, appending only the count
				// actually read so a short final chunk adds no stale characters.
				int fifoBufferSize = 4096;
				charArray = new char[fifoBufferSize];
				
				while(numCharsRead != -1) {
				    numCharsRead = inputStreamReader.read(charArray, 0, fifoBufferSize);
				    if(numCharsRead != -1) {
				    	entirePropertyBuffer.append(charArray, 0, numCharsRead);
				    }
				}
				
				fileInputStream.close();
				
				//Find beginning of desired key		       
				String entireProperyList = entirePropertyBuffer.toString();
			    // Matches the full key element, as the setters and removeProperty do, so Path
			    // does not match InstallPath.
			    int begin = entireProperyList.indexOf("<key>" + key + "</key>");
			    
			    // Searching from begin + 5 steps past the <key> at begin itself, so the hit is the
			    // following key, whose start bounds this key's value region.
			    if(begin != -1) {
			        //Find beginning of next key
			    	int endKeyIndex = entireProperyList.indexOf("<key>", begin + 5); 
			    
			    	// With no later key, the value region runs to the end of the text.
			    	if(endKeyIndex == -1) {
			    		endKeyIndex = entireProperyList.length();
			    	}
			
			    	String openTracer = null;
			    	String closeTracer = null;
			       
			    	// Maps the type code to the tag pair that encloses its value.
			    	switch(type) {
			    		case PLIST_PROPERTY_INTEGER_TYPE:
				    		openTracer = "<integer>";
				    		closeTracer = "</integer>";
			    			break;
			    		
			    		case PLIST_PROPERTY_STRING_TYPE:
				    		openTracer = "<string>";
				    		closeTracer = "</string>";
			    			break;
			    		
			    		case PLIST_PROPERTY_DATA_TYPE:
				    		openTracer = "<data>";
				    		closeTracer = "</data>";
			    			break;
			    		
			    		case PLIST_PROPERTY_ARRAY_TYPE:
				    		openTracer = "<array>";
				    		closeTracer = "</array>";
			    			break;
			    		
			    		case PLIST_PROPERTY_DICT_TYPE:
				    		openTracer = "<dict>";
				    		closeTracer = "</dict>";
			    			break;
			
			    		default:
			    			break;
			    	}
			    	
				    // The open tag is searched from the key onward but accepted only if the value
				    // starts before the next key. For example, in
				    // <key>A</key><integer>1</integer><key>B</key><string>x</string>, asking for A
				    // as a string finds B's <string> beyond endKeyIndex and returns null rather
				    // than x.
				    int startIndex = entireProperyList.indexOf(openTracer, begin);
				    if(startIndex != -1) {
				    	// startIndex now points at the first character of the value, for example 8
				    	// characters past the start of <string>.
				    	startIndex += openTracer.length();						        
					    
				    	if(startIndex < endKeyIndex) {
				    	    // The value ends at the first matching close tag after its start.
				    	    int endIndex = entireProperyList.indexOf(closeTracer, startIndex);
				    	    String extractedValue = entireProperyList.substring(startIndex, endIndex);
		    		
				    	    switch(type) {
					    		case PLIST_PROPERTY_INTEGER_TYPE:
					    			try {
										// A malformed number becomes null, so callers cannot tell
										// it apart from an absent key.
										value = new Integer(extractedValue);
									} catch (NumberFormatException e) {
										value = null;
									}
					    			break;
					    		
					    		case PLIST_PROPERTY_STRING_TYPE:
					    			value = extractedValue;
					    			break;
					    		
					    		case PLIST_PROPERTY_DATA_TYPE:
					    			value = extractedValue;
					    			break;
					    		
					    		case PLIST_PROPERTY_ARRAY_TYPE:
					    			System.out.println("Array property type not supported");
					    			break;
					    		
					    		case PLIST_PROPERTY_DICT_TYPE:
					    			System.out.println("Dict property type not supported");
					    			break;
					
					    		default:
					    			break;
				    	    		}
				    	}
				    }
			    }
			}
			catch(IOException e) {
			    // Read failures are printed, and the method falls through to return the null
			    // value.
			    e.printStackTrace();
			}
		}
		
		return value;
	}
	
	/**
	 * Shortcut that stores the value as a string element.
	 */
	public static void setPropertyValue(File plistFile, String key, String valueToSet) {
		setPropertyValue(plistFile, key, valueToSet, PLIST_PROPERTY_STRING_TYPE);
	}
	
	/**
	 * Rewrites the file in one of three ways. It replaces the inner text of an existing value
	 * element of the same type, or inserts a new element after the key when no element of that
	 * type lies in the key's region, or adds a new key and value before the last </dict> when the
	 * key is absent. A missing file is created as a new plist holding just this entry. valueToSet
	 * is written through toString with no XML escaping, so the caller supplies already-escaped
	 * text.
	 */
	public static void setPropertyValue(File plistFile, String key, Object valueToSet, int type) {
		if(plistFile.exists()) {
			try {
				FileInputStream fileInputStream = new FileInputStream(plistFile);
			    InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
		
			    StringBuffer entirePropertyBuffer = new StringBuffer();
		
				char[] charArray = null;
				int numCharsRead = 0;
				int fifoBufferSize = 4096;
				charArray = new char[fifoBufferSize];
				
				while(numCharsRead != -1) {
				    numCharsRead = inputStreamReader.read(charArray, 0, fifoBufferSize);
				    if(numCharsRead != -1) {
				    	entirePropertyBuffer.append(charArray, 0, numCharsRead);
				    }
				}
				fileInputStream.close();
				
				//Find beginning of desired key
				String entireProperyList = entirePropertyBuffer.toString();
				int keyIndex = entireProperyList.indexOf("<key>" + key + "</key>");
				
				if(keyIndex != -1)
				{
					//Find beginning of next key
					int endKeyIndex = entireProperyList.indexOf("<key>", keyIndex + 5);
							    				
					// Unlike the getter, the last key's region ends at the </dict> after it, so an
					// element added in the add-node branch lands before the dict close.
					if(endKeyIndex == -1) {
						//No other key.  Look for dict_close item instead (</dict>)
						endKeyIndex = entireProperyList.indexOf("</dict>", keyIndex + 5);
					}
					
					String openTracer = null;
					String closeTracer = null;
					
					switch(type) {
						case PLIST_PROPERTY_INTEGER_TYPE:
				    		openTracer = "<integer>";
				    		closeTracer = "</integer>";
			    			break;						
			    		
			    		case PLIST_PROPERTY_STRING_TYPE:
				    		openTracer = "<string>";
				    		closeTracer = "</string>";
			    			break;
			    		
			    		case PLIST_PROPERTY_DATA_TYPE:
				    		openTracer = "<data>";
				    		closeTracer = "</data>";
			    			break;
			    		
			    		case PLIST_PROPERTY_ARRAY_TYPE:
				    		openTracer = "<array>";
				    		closeTracer = "</array>";
			    			break;
			    		
			    		case PLIST_PROPERTY_DICT_TYPE:
				    		openTracer = "<dict>";
				    		closeTracer = "</dict>";
			    			break;
			
			    		default:
			    			break;
			    	}
	
					int tracerBegin = entireProperyList.indexOf(openTracer, keyIndex);
					// tracerFound is taken before the tag length is added, because adding the
					// length to -1 would give a positive index.
					boolean tracerFound = tracerBegin != -1;
					tracerBegin += openTracer.length();
					int tracerEnd;
					
					if(tracerFound && tracerBegin < endKeyIndex) {
						tracerEnd = entireProperyList.indexOf(closeTracer, tracerBegin);
		
						// Keeps everything through the open tag and from the close tag onward, so
						// only the inner text changes. For example, <string>old</string> becomes
						// <string>new</string> and the surrounding layout stays as it was.
						String tempString = entireProperyList.substring(0, tracerBegin);
						tempString += valueToSet.toString();
						tempString += entireProperyList.substring(tracerEnd);
						
						try {						
					        // false opens the file for overwrite, so the spliced text replaces the
					        // whole old contents.
					        FileOutputStream fos = new FileOutputStream(plistFile.getPath(), false);
					        OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
		
				            out.write(tempString); //write custom property's value to file
		
				            out.close();
				            fos.close();
				        }
				        catch (Exception e) {
				        	System.err.println("ERROR: Error occurred while writing to plist file");
				        	e.printStackTrace();
				        }				
		
					}
					else { //Need to add node and data.
		
						// Reached when no open tag of this type lies in the key's region, for
						// example when the key holds a value of another type.
						tracerEnd = entireProperyList.indexOf("</key>", keyIndex);
						
						if(tracerEnd != -1) {
							boolean addNode = true;
							
							// tracerEnd + 6 keeps the six characters of </key> in the prefix.
							String tempString = entireProperyList.substring(0, tracerEnd + 6);
							tempString += "\n";
											
							switch(type) {
								case PLIST_PROPERTY_INTEGER_TYPE:
						    		tempString += "\t<integer>";
						    		tempString += valueToSet.toString();
					    			tempString += "</integer>\n";
					    			break;
					    		
						    	case PLIST_PROPERTY_STRING_TYPE:
						    		tempString += "\t<string>";
						    		tempString += valueToSet.toString();
					    			tempString += "</string>\n";
				    				break;
				    		
						    	case PLIST_PROPERTY_DATA_TYPE:
						    		tempString += "\t<data>";
						    		tempString += valueToSet.toString();
					    			tempString += "</data>\n";
				    				break;
				    		
						    	case PLIST_PROPERTY_ARRAY_TYPE:
						    		System.out.println("Array property type not supported");
						    		addNode = false;
				    				break;
				    		
						    	case PLIST_PROPERTY_DICT_TYPE:
						    		System.out.println("Dict property type not supported");
						    		addNode = false;
				    				break;

						    	default:
						    		addNode = false;
				    	   			break;
							}

							if(addNode) {
								// Resuming at endKeyIndex drops whatever sat between the key and
								// the next key or </dict>, so a value of another type is replaced.
								// For example, <key>N</key><string>5</string> set as integer 7
								// becomes <key>N</key>, a newline, then a tab,
								// <integer>7</integer> and a newline.
								tempString += entireProperyList.substring(endKeyIndex);

								try {
									FileOutputStream fos = new FileOutputStream(plistFile.getPath(), false);
									OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
					            
									out.write(tempString); //write custom property's value to file
					            
									out.close();
									fos.close();
					        	}
					        	catch (Exception e) {
					        		System.err.println("ERROR: Error occurred while writing to plist file");
					        		e.printStackTrace();
					        	}
				        	}
						}
					}
				}
				else { //Key was not found at all.  Need to write new key and value.
					// lastIndexOf picks the final </dict> in the file, which is the root dict's
					// close when the root element is a dict, even if nested dicts appear earlier.
					int dictCloseIndex = entireProperyList.lastIndexOf("</dict>");
					boolean addNode = true;
					
					// A file with no </dict> is left unchanged.
					if(dictCloseIndex != -1)
					{
						// The new key and value go just before </dict>, which is then reattached
						// after the value element.
						String tempString = entireProperyList.substring(0, dictCloseIndex);
						tempString += "\t<key>" + key + "</key>\n";
						
						switch(type) {
							case PLIST_PROPERTY_INTEGER_TYPE:
					    		tempString += "\t<integer>";
					    		tempString += valueToSet.toString();
				    			tempString += "</integer>\n";
				    			break;
				    		
					    	case PLIST_PROPERTY_STRING_TYPE:
					    		tempString += "\t<string>";
					    		tempString += valueToSet.toString();
				    			tempString += "</string>\n";
			    				break;
			    		
					    	case PLIST_PROPERTY_DATA_TYPE:
					    		tempString += "\t<data>";
					    		tempString += valueToSet.toString();
				    			tempString += "</data>\n";
			    				break;
			    		
					    	case PLIST_PROPERTY_ARRAY_TYPE:
					    		System.out.println("Array property type not supported");
					    		addNode = false;
			    				break;
			    		
					    	case PLIST_PROPERTY_DICT_TYPE:
					    		System.out.println("Dict property type not supported");
					    		addNode = false;
			    				break;
			    				
					    	default:
					    		addNode = false;
			    	   			break;
						}

						if(addNode) {
							tempString += entireProperyList.substring(dictCloseIndex);

							try {			
					            FileOutputStream fos = new FileOutputStream(plistFile.getPath(), false);
					            OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
			
					            out.write(tempString); //write custom property's value to file
			
					            out.close();
					            fos.close();
					        }
					        catch (Exception e) {
					            System.err.println("ERROR: Error occurred while writing to plist file");
						        e.printStackTrace();
					        }
						}
			        }
			    }
			}
			catch(IOException e) {
			    e.printStackTrace();
			}
		}
		else { //File didn't already exist
			// Creates the file with the plist header and a root dict. For array, dict or unknown
			// types the dict is written empty.
			try {
				FileOutputStream fos = new FileOutputStream(plistFile);			
				OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");		
				osw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				osw.write("<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
				osw.write("<plist version=\"1.0\">\n");
				osw.write("<dict>\n");
				
				switch(type) {
					case PLIST_PROPERTY_INTEGER_TYPE:
						osw.write("\t<key>" + key + "</key>\n");
			    		osw.write("\t<integer>");
			    		osw.write(valueToSet.toString());
		    			osw.write("</integer>\n");
		    			break;
		    		
			    	case PLIST_PROPERTY_STRING_TYPE:
			    		osw.write("\t<key>" + key + "</key>\n");
			    		osw.write("\t<string>");
			    		osw.write(valueToSet.toString());
		    			osw.write("</string>\n");
	    				break;
	    		
			    	case PLIST_PROPERTY_DATA_TYPE:
			    		osw.write("\t<key>" + key + "</key>\n");
			    		osw.write("\t<data>");
			    		osw.write(valueToSet.toString());
		    			osw.write("</data>\n");
	    				break;
	    		
			    	case PLIST_PROPERTY_ARRAY_TYPE:
			    		System.out.println("Array property type not supported");
	    				break;
	    		
			    	case PLIST_PROPERTY_DICT_TYPE:
			    		System.out.println("Dict property type not supported");
	    				break;

			    	default:
		    			break;
	    		}
				
				osw.write("</dict>\n");
				osw.write("</plist>");

				osw.close();
				fos.close();
			}
			catch(Exception e) {
				System.err.println("ERROR: Error occurred while writing to plist file");
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Cuts from the start of the key element up to the next key, or up to </dict> for the last
	 * key, so the key and its value are removed together. A missing file or key leaves everything
	 * as it is.
	 */
	public static void removeProperty(File plistFile, String key) {
		if(plistFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(plistFile);
			    InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");
		
			    StringBuffer sb = new StringBuffer();
		
				char[] charbuf = null;
				int c = 0;
				int bufsize = 4096;
				charbuf = new char[bufsize];
				
				while(c != -1) {
				    c = inputStreamReader.read(charbuf, 0, bufsize);
				    if(c != -1) {
				    	sb.append(charbuf, 0, c);
				    }
				}
				fis.close();
				
				//Find beginning of desired key
				String plistContent = sb.toString();
				int keyIndex = plistContent.indexOf("<key>" + key + "</key>");
				
		       if(keyIndex != -1) {
		    	   //We found the key
		    	   int endKeyIndex = plistContent.indexOf("<key>", keyIndex + 5);
		    	   boolean removedLastKey = false;
		    	   
		    	   if(endKeyIndex == -1) {
		    		   //This will be the last key
		    		   endKeyIndex = plistContent.indexOf("</dict>", keyIndex + 5);
		    		   removedLastKey = true;
		    	   }
					
					//Copy content up to beginning of key
					String tempString = plistContent.substring(0, keyIndex);
					
					// When the last key is removed, whitespace left before it is trimmed and one
					// newline added so that </dict> starts its own line.
					if(removedLastKey) {
						tempString = tempString.trim();
						tempString += "\n";
					}
					
					//Copy remaining content from the next key or the dict close
					tempString += plistContent.substring(endKeyIndex);
		            
	            	try {
			            FileOutputStream outFilePlist = new FileOutputStream(plistFile.getPath(), false);
			            OutputStreamWriter out = new OutputStreamWriter(outFilePlist, "UTF-8");
	
			            out.write(tempString); //write the remaining content to file
	
			            out.close();
			            outFilePlist.close();
			        }
			        catch (Exception e) {
			            System.err.println("ERROR: Error occurred while writing to plist file");
				        e.printStackTrace();
			        }
				}
			}
			catch(IOException e) {
			    e.printStackTrace();
			}
		}
	}

	/**
	 * Type codes passed to getPropertyValue and setPropertyValue to pick the element tags.
	 */
	public static final int PLIST_PROPERTY_INTEGER_TYPE = 0;
	public static final int PLIST_PROPERTY_STRING_TYPE = 1;
	public static final int PLIST_PROPERTY_DATA_TYPE = 2;
	public static final int PLIST_PROPERTY_ARRAY_TYPE = 3;
	public static final int PLIST_PROPERTY_DICT_TYPE = 4;
}
