/*
 * Turns one device log record into a readable English line. The record arrives as a numeric type
 * code, two parameters and a user name. The constructor does all the work: it picks a message by
 * strType and, for some types, refines it through a private lookup keyed by strParam2. For channel
 * types it also turns the zero-based strParam1 into a one-based channel number. getLogData and
 * getCh expose the results, and they stay null when the type is unhandled or the record has no
 * channel.
 */
package com.dorvero.bigbrother.common;

public class LogMapper {

	/**
	 * Final message text. Null when strType is null or is not a handled code.
	 */
	private String logData = null;
	/**
	 * One-based channel number as a string. Set only for types 14, 15, 17, 23 and 24; except for
	 * 14, it is set only when strParam1 is all digits.
	 */
	private String ch = null;
	
	public String getCh() {
		return ch;
	}
	
	public String getLogData() {
		return logData;
	}

	/**
	 * strWho is appended verbatim for types 4 to 13, and strParam1 is read only by the channel
	 * types. Codes 16, 18 and anything above 24 reach the final else and leave logData null.
	 */
	public LogMapper(String strType, String strParam1, String strParam2, String strWho) {
		super();
		if( strType == null) {
			this.logData = null;
		} else if( strType.equals("0")) {
			this.logData = "SYSTEM STARTED";
		} else if( strType.equals("1")) {
			this.logData = "SYSTEM SHUTDOWN";
		} else if( strType.equals("2")) {
			this.logData = "ABNORMAL SHUTDOWN DETECTED";
		} else if( strType.equals("3")) {
			this.logData = "SYSTEM RECOVERED";
		} else if( strType.equals("4")) {
			this.logData = "SYSTEM DATE&TIME CHANGED : " + strWho;
		} else if( strType.equals("5")) {
			this.logData = "FIRMWARE UPGRADE START : "+ strWho;
		} else if( strType.equals("6")) {
			this.logData = "FORMAT DISKS : " + strWho;
		} else if( strType.equals("7")) {
			this.logData = "CHECK DISK : " + strWho;
		} else if( strType.equals("8")) {
			// getLogOnOffLog returns null for a null or unlisted strParam2, and concatenation then
			// inserts the text "null". For example, type 8 with strParam2 "9" and strWho "admin"
			// gives "LOCAL LOG ON : nulladmin".
			this.logData = "LOCAL LOG ON : " + getLogOnOffLog(strParam2) + strWho;
		} else if( strType.equals("9")) {
			this.logData = "LOCAL LOG OFF : " + getLogOnOffLog(strParam2) + strWho;
		} else if( strType.equals("10")) {
		    this.logData = "REMOTE LOG ON : " + getLogOnOffLog(strParam2) + strWho;
		} else if( strType.equals("11")) {
			this.logData = "REMOTE LOG OFF : " + getLogOnOffLog(strParam2) + strWho;
		} else if( strType.equals("12")) {
		  // The same null rule applies here: an unrecognised setup code makes the message start
		  // with "null".
		  this.logData = getRecordSetupChangeLog(strParam2) + strWho;
		} else if( strType.equals("13")) {
		    this.logData = getSystemSetupChangeLog(strParam2)  + strWho;
	  } else if( strType.equals("14")) {
	      // Values other than 0 and 1 are kept as received. A null strParam2 throws
	      // NullPointerException here, as it does in types 15 to 22.
	      if( strParam2.equals("1") ) {
	        strParam2 = "ON";
	      } else if( strParam2.equals("0")) {
	        strParam2 = "OFF";
	      }
	      // Parsed without the isNumeric check, so a null or non-numeric strParam1 throws
	      // NumberFormatException. For example, strParam1 "3" and strParam2 "1" give ch "4" and
	      // "SENSOR ON : 4".
	      ch = Integer.toString(Integer.valueOf(strParam1) + 1);
		    this.logData = "SENSOR " + strParam2 + " : " + ch;
		} else if( strType.equals("15")) {
		    if( strParam2.equals("1") ) {
		      strParam2 = "ON";
		    } else if( strParam2.equals("0")) {
		        strParam2 = "OFF";
		      }
	      // When strParam1 is not all digits, ch stays null and the message ends in "null".
	      if( isNumeric( strParam1 )) {
	        ch = Integer.toString(Integer.valueOf(strParam1) + 1);
        }
		    this.logData = "MOTION DETECTION " + strParam2 + " : " + ch;
	  } else if( strType.equals("17")) {
		    // Here 0 maps to IN and 1 to LOSS, the reverse order of the ON/OFF mapping used by
		    // types 14 and 15.
		    if( strParam2.equals("0") ) {
            strParam2 = "IN";
          } else if( strParam2.equals("1")) {
            strParam2 = "LOSS";
          }
		    if( isNumeric( strParam1 )) {
		      ch = Integer.toString(Integer.valueOf(strParam1) + 1);
      }
	      this.logData = "VIDEO " + strParam2 + " : " + ch;
	  } else if( strType.equals("19")) {
      // Types 19 to 22 share one mapping: 0 is INTERNAL and 1 is EXTERNAL. Any other value appears
      // unchanged before the word STORAGE.
      if( strParam2.equals("0") ) {
        strParam2 = "INTERNAL";
      } else if( strParam2.equals("1")) {
        strParam2 = "EXTERNAL";
      }
      this.logData = "S.M.A.R.T. WARNING : " + strParam2 + " STORAGE";
    } else if( strType.equals("20")) {
    	if( strParam2.equals("0")) {
    		strParam2 = "INTERNAL";
    	} else if( strParam2.equals("1")) {
    		strParam2 = "EXTERNAL";
    	}
      this.logData = "HDD OVER TEMPERATURE : " + strParam2 + " STORAGE";
    } else if( strType.equals("21")) {
      if( strParam2.equals("0") ) {
        strParam2 = "INTERNAL";
      } else if( strParam2.equals("1")) {
        strParam2 = "EXTERNAL";
      }
      this.logData = "DISK FULL : " + strParam2 + " STORAGE";
    } else if( strType.equals("22") ) {
      if( strParam2.equals("0") ) {
        strParam2 = "INTERNAL";
      } else if( strParam2.equals("1")) {
        strParam2 = "EXTERNAL";
      }
      this.logData = "OVERWRITE START : " + strParam2 + " STORAGE";
  } else if( strType.equals("23")) {
      if( isNumeric( strParam1 )) {
        ch = Integer.toString(Integer.valueOf(strParam1) + 1);
      }
      // getRecordLog supplies the recording kind with a trailing space. For example, strParam1 "0"
      // with strParam2 "2" gives "MOTION RECORDING ON : 1". An unknown kind gives a message
      // starting with "null".
      this.logData = getRecordLog( strParam2 ) + "ON : " + ch;
    } else if( strType.equals("24")) {
      if( isNumeric( strParam1 )) {
        ch = Integer.toString(Integer.valueOf(strParam1) + 1);
      }
      this.logData = getRecordLog( strParam2 ) + "OFF : " + ch;
    } else {
			this.logData = null;
		}
	}

	/**
	 * Accepts only non-empty strings whose every character passes Character.isDigit. A sign fails,
	 * so "-1" is rejected. An all-digit value too large for an int, such as "99999999999", passes
	 * this check but still makes Integer.valueOf throw NumberFormatException in the caller.
	 */
	private boolean isNumeric(String str) {
	  if( str == null ) {
	    return false;
	  }
	  if( str.equals("")) {
      return false;
    }
	   int n = str.length();  
	   
	   for (int i = 0; i < n; i++)   
	   {     
	      if (Character.isDigit(str.charAt(i)) == false)   
	      return false;
	   }  
	   return true;
	}
	
	/**
	 * Maps area codes 0 to 4 to a label ending in " : " so the caller can append the user
	 * directly. Null and any other value give null.
	 */
	private String getLogOnOffLog( String strParam2 ) {
	  String strLogData = null;
	  
	  if( strParam2 == null ) {
	    return strLogData;
	  } else if( strParam2.equals("0") ) {
	    strLogData = "LIVE DISPLAY : ";
	  } else if( strParam2.equals("1") ) {
      strLogData = "SEARCH : ";
    } else if( strParam2.equals("2") ) {
      strLogData = "ARCHIVING : ";
    } else if( strParam2.equals("3") ) {
      strLogData = "SYSTEM SETUP : ";
    } else if( strParam2.equals("4") ) {
      strLogData = "RECORD SETUP : ";
    }
	  return strLogData;
	}
	
	/**
	 * Recognises only the listed codes. Gaps such as 1 to 6 or 8 to 15 return null.
	 */
	private String getRecordSetupChangeLog( String strParam2 ) {
	  String strLogData = null;
    
    if( strParam2 == null ) {
      return strLogData;
    } else if( strParam2.equals("0") ) {
      strLogData = "RECORD SETUP CHANGED : RECORD MODE : ";
    } else if( strParam2.equals("7") ) {
      strLogData = "RECORD SETUP CHANGED : PANIC RECORD PARAMETER : ";
    } else if( strParam2.equals("16") ) {
      strLogData = "RECORD SETUP CHANGED : ALARM RECORD PARAMETER : ";
    } else if( strParam2.equals("17") ) {
      strLogData = "RECORD SETUP CHANGED : ALARM RECORD SCHEDULE : ";
    } else if( strParam2.equals("18") ) {
      strLogData = "RECORD SETUP CHANGED : CONTINUOUS/MOTION RECORD PARAMETER : ";
    } else if( strParam2.equals("19") ) {
      strLogData = "RECORD SETUP CHANGED : CONTINUOUS/MOTION RECORD SCHEDULE : ";
    }
    
	  return strLogData;
	}
	
	/**
	 * Each label already ends in " : " so strWho can follow directly. Codes outside the list,
	 * including gaps such as 5, 6, 8 and 30, return null.
	 */
	private String getSystemSetupChangeLog( String strParam2 ) {
	  String strLogData = null;
	  
	  if( strParam2 == null )
	    return strLogData;
	  
	  if( strParam2.equals("0") ) {
	    strLogData = "SYSTEM SETUP CHANGED : CAMERA TITLE : ";
	  } else if( strParam2.equals("1") ) {
	    strLogData = "SYSTEM SETUP CHANGED : CAMERA COLOR  : ";
	  } else if( strParam2.equals("2") ) {
	    strLogData = "SYSTEM SETUP CHANGED : CAMERA PTZ : ";
	  } else if( strParam2.equals("3") ) {
	    strLogData = "SYSTEM SETUP CHANGED : CAMERA OSD : ";
	  } else if( strParam2.equals("4") ) {
	    strLogData = "SYSTEM SETUP CHANGED : SENSOR EVENT : ";
	  } else if( strParam2.equals("7") ) {
	    strLogData = "SYSTEM SETUP CHANGED : STORAGE EVENT : ";
	  } else if( strParam2.equals("9") ) {
	    strLogData = "SYSTEM SETUP CHANGED : EVENT ACTION ALRAM OUT : ";
	  } else if( strParam2.equals("10") ) {
	    strLogData = "SYSTEM SETUP CHANGED : EVENT ACTION E-MAIL NOTIFICATION : ";
	  } else if( strParam2.equals("13") ) {
	    strLogData = "SYSTEM SETUP CHANGED : EVENT ACTION BUZZER : ";
	  } else if( strParam2.equals("15") ) {
	    strLogData = "SYSTEM SETUP CHANGED : DISLAY MAIN DISPLAY : ";
	  } else if( strParam2.equals("16") ) {
	    strLogData = "SYSTEM SETUP CHANGED : DISPLAY SPOT1# : ";
	  } else if( strParam2.equals("17") ) {
	    strLogData = "SYSTEM SETUP CHANGED : DISPLAY SPOT2# : ";
	  } else if( strParam2.equals("18") ) {
	    strLogData = "SYSTEM SETUP CHANGED : DISPLAY SPOT3# : ";
	  } else if( strParam2.equals("19") ) {
	    strLogData = "SYSTEM SETUP CHANGED : DISPLAY SPOT4# : ";
	  } else if( strParam2.equals("20") ) {
	    strLogData = "SYSTEM SETUP CHANGED : AUDIO : ";
	  } else if( strParam2.equals("21") ) {
	    strLogData = "SYSTEM SETUP CHANGED : USER ID : ";
	  } else if( strParam2.equals("22") ) {
      strLogData = "SYSTEM SETUP CHANGED : USER GROUP : ";
    } else if( strParam2.equals("24") ) {
      strLogData = "SYSTEM SETUP CHANGED : NETWORK EMAIL : ";
    } else if( strParam2.equals("25") ) {
      strLogData = "SYSTEM SETUP CHANGED : SYSTEM GERNERAL INFOMAION : ";
    } else if( strParam2.equals("26") ) {
      strLogData = "SYSTEM SETUP CHANGED : SYSTEM DATE&TIME : ";
    } else if( strParam2.equals("27") ) {
      strLogData = "SYSTEM SETUP CHANGED : STORAGE OPRATION : ";
    } else if( strParam2.equals("28") ) {
      strLogData = "SYSTEM SETUP CHANGED : CAMERA COVERT : ";
    } else if( strParam2.equals("29") ) {
      strLogData = "SYSTEM SETUP CHANGED : CAMERA MOTION SENSOR : ";
    } else if( strParam2.equals("32") ) {
      strLogData = "SYSTEM SETUP CHANGED : CAMERA AUDIO MAPPING : ";
    } else if( strParam2.equals("33") ) {
      strLogData = "SYSTEM SETUP CHANGED : DISPLAY OSD : ";
    } else if( strParam2.equals("34") ) {
      strLogData = "SYSTEM SETUP CHANGED : DISPLAY MONITOR : ";
    } else if( strParam2.equals("35") ) {
      strLogData = "SYSTEM SETUP CHANGED : AUDIO BUZZER : ";
    } else if( strParam2.equals("36") ) {
      strLogData = "SYSTEM SETUP CHANGED : CONTROL DEVICE : ";
    } else if( strParam2.equals("37") ) {
      strLogData = "SYSTEM SETUP CHANGED : AUTO LOGOUT : ";
    } else if( strParam2.equals("38") ) {
      strLogData = "SYSTEM SETUP CHANGED : NETWORK IP : ";
    } else if( strParam2.equals("39") ) {
      strLogData = "SYSTEM SETUP CHANGED : NETWORK DDNS : ";
    }
	  
	  return strLogData;
	}
	
	/**
	 * Labels end in a space because callers append "ON : " or "OFF : " directly after them.
	 */
	private String getRecordLog( String strParam2 ) {
    String strLogData = null;
    
    if( strParam2 == null ) {
      return strLogData;
    } else if( strParam2.equals("0") ) {
      strLogData = "CONTINUOUS RECORDING ";
    } else if( strParam2.equals("1") ) {
      strLogData = "ALARM RECORDING ";
    } else if( strParam2.equals("2") ) {
      strLogData = "MOTION RECORDING ";
    } else if( strParam2.equals("3") ) {
      strLogData = "U.EVT. RECORDING ";
    } else if( strParam2.equals("4") ) {
      strLogData = "PANIC RECORDING ";
    } 
    return strLogData;
	}
}
