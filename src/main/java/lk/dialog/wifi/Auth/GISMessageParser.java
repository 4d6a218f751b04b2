package lk.dialog.wifi.Auth;

import lk.dialog.wifi.Util.Log;

/**
 * Reads the child elements of a WISPAccessGatewayParam block into a GISInfo. The buffer is
 * consumed from the front, and every compareBuffer that matches removes the text it matched, so
 * the order of the checks decides what gets consumed. gisInfo and mMessageName are never reset, so
 * values from an earlier parse stay unless a later one overwrites them.
 */
public class GISMessageParser 
{
    protected static final String kGISStart = "<WISPAccessGatewayParam";
    protected static final String kGISEnd = "</WISPAccessGatewayParam";

    private static final String kCommentStart = "<!--";
    private static final String kCommentEnd = "-->";

    private static final String TAG="OM.GISMessageParser";

    // The buffer holding the xml string
    protected String buffer = null;

    // GIS Info Object holding the data extracted out of the xml string
    private GISInfo gisInfo = new GISInfo();
    protected  String mMessageName="";

    /**
     * getGISMessageName method returns the mMessageName.
     * 
     * @return mMessageName as String
     */
    public String getGISMessageName() {

        return mMessageName;
    }
   
    /**
     * toString method returns the GIS Info object as string
     *  
     * @return the gisInfo as String
     */
    @Override
    public String toString() {

        return (gisInfo != null) ? gisInfo.toString() : "";
    }

    /**
     * getGISInfo method returns the GISInfo object
     * 
     * @return gisInfo 
     */
    public GISInfo getGISInfo() 
    {
        return gisInfo;
    }

    /**
     * Parse method returns true if message has the 
     *  WISPAccessGatewayParam start and end tags 
     * 
     * @param text
     * @return
     */
    public boolean parse(String text)
    {
    	// Any exception ends in a false return, including a NumberFormatException from a numeric
    	// tag. Tags stored before the exception stay in gisInfo.
    	try
    	{
	        Log.i(TAG, "Start GISMessageParser.Parse");
	        boolean tResult = false;
	        
	        // Verify that buffer is valid and locate the start tag
	        if((text != null) && (text != ""))
	            {
	            int tIndex = text.indexOf(kGISStart);
	
	            if(tIndex >= 0)
	                {
	                // The buffer now begins at the start tag, so the first pass of the loop below
	                // matches it at once.
	                buffer = text.substring(tIndex);
	
	                // Assume buffer contains a response and parse using an 
	                // event-based approach.
	                tResult = false;
	                // If a block does not close properly, the scan goes on through the rest of the
	                // buffer looking for another start tag.
	                while((tResult == false) && (buffer.length() > 0))
	                    {
	                    // Remove everything before the first tag
	                    if(!compareBuffer(kGISStart))
	                        buffer = buffer.substring(1);
	                    else 
	                        {
	                        // Remove whitespace following message tag
	                        skipWhitespace();
	
	                        // Remove everything until the end of the tag
	                        skipPastChar('>');
	
	                        // Strip out any comments and whitespace
	                        skipInnerspace();
	
	                        // A '<' needs to be the first character.
	                        if(!compareBuffer("<")) 
	                            {
	                            return false;
	                            }
	
	                        // Extract and verify the message name
	                        String tName = nextString();
	
	                        if(tName.length() <= 0) 
	                            {
	                            return false;
	                            }
	
	                        mMessageName=tName;
	                        
	                        // Remove whitespace following message name.
	                        skipWhitespace();
	
	                        // Verify that the start tag is closed properly.
	                        if(!compareBuffer(">")) 
	                            {
	                            return false;
	                            }
	
	                        // Remove any comments and whitespace
	                        skipInnerspace();
	
	                        // Generate the matching end tag
	                        String tEnd = "</" + tName;
	
	                        // Continue parsing until the end tag is found or the buffer runs out.
	                        while(buffer.length() > 0 && !compareBuffer(tEnd)) 
	                            {
	                            // Process any non-'/' tags
	                            if(compareBuffer("<")) 
	                                {
	                                String tag = nextString();
	
	                                if(tag.length() > 0) 
	                                    {
	                                    // Remove whitespace following tag.
	                                    skipWhitespace();
	
	                                    // Verify that the start tag is closed properly.
	                                    if(compareBuffer("/>")) 
	                                        {
		                                        // Strip out the & sequences for < > etc
	                                        tag = stripEscapeChars(tag);
	                                        // Reached for a form like "<Delay />" or "<Delay/>", stored
	                                        // with an empty value. For Delay, MessageType or
	                                        // ResponseCode, Integer.parseInt then throws and parse
	                                        // returns false.
	                                        setGISTagValue(tag,"");
	                                        }
	                                    else
	                                    	// Verify that the start tag is closed properly.
		                                if(compareBuffer(">")) 
		                                   {
		                                   String value = "";
		
		                                   // Do a search for the end tag or a '<' (invalid)
		                                   while(buffer.length() > 0 && (!compareBuffer("</")) && (value == ""))
		                                       {
		                                       // Takes the text up to the next '<' and leaves the
		                                       // '<' in the buffer for the "</" or CDATA check.
		                                       String tval= stringToChar('<');
		                                       if(tval.length() > 0)
		                                           { // parsed value
		                                           tval = stripEscapeChars(tval);
		                                           value += tval;
		                                        }
		                                        // If we find CData, just dump it into the string
		                                        if(compareBuffer("<![CDATA["))
		                                        {
		                                        // CDATA content is taken up to its "]]>" terminator,
		                                        // which skipPastChar then drops.
		                                        int tCdataEnd = buffer.indexOf("]]>");
		                                        tval = buffer.substring(0, tCdataEnd < 0 ? buffer.length() : tCdataEnd);
		                                        buffer = buffer.substring(tval.length());
		                                        value+=tval;
		                                        
		                                        // Decoding runs again over the whole value,
		                                        // including any text collected before the CDATA
		                                        // section.
		                                        value = stripEscapeChars(value);
		                                        
		                                        // Now skip past the END CDATA Tag
		                                        skipPastChar('>');
		                                        }
		                                        // A comment before the value is passed over; any other element ends the
		                                        // search, and its content is not read.
		                                        else if(tval.length() == 0 && buffer.startsWith(kCommentStart))
		                                            skipInnerspace();
		                                        else if(tval.length() == 0)
		                                            break;
		                                    
		                                    }
		
		                                // If the value is valid, then store it
				                        if(value.length() > 0)
				                        	{
				                        	// Empty values are not stored here, so
				                        	// "<Delay></Delay>" leaves any earlier setting in
				                        	// place.
				                        	setGISTagValue(tag,value);
				                        	}
		                                                   
		                                // Skip past the closing '>'
		                                skipPastChar('>');
		                                }
		                            }
	                                }
	                            // Ignore anything else: text up to the next tag is dropped
	                            else
	                                stringToChar('<');

	                            // Skip innerspace
	                            skipInnerspace();
	                            }
	
	                        // Remove any trailing ending tag up to '>'
	                        if(compareBuffer(">")) 
	                            {
	                            // Skip innerspace
	                            skipInnerspace();
	
	                            // Verify that the closing tag matches the start tag.
	                            if(compareBuffer(kGISEnd))
	                                tResult = true;
	                            }
	
	                        }   // Found message.
	
	                    }   // While().
	
	                Log.i(TAG, "End GISMessageParser.Parse");
	                // True only when the child element closed and the next thing after comments
	                // and whitespace was the WISPAccessGatewayParam end tag.
	                return tResult;
	                } // if (start tag found)
	            else 
	                {
	                Log.d(TAG, "Start Tag not found");
	                }
	
	            } 
	        
	        // False for null or empty text, or when no start tag is present.
	        return tResult;
	    	}catch(Exception e)
	    	{
	    		Log.e(TAG, "Exception: " + e.getMessage());

	    	}
	    	return false;
    }

    /**
     * Utility method to decode escaped characters,
     * e.g. &lt; &#60 &#x3C into < 
     
     * @param ioString
     * @return
     */
    String stripEscapeChars(String ioString) 
    {

        // Order matters. "&amp;" becomes "&#38", and only the last replacement turns that into
        // '&', so an escaped entity is decoded just once. Example: "&amp;lt;" becomes "&#38lt;"
        // and then "&lt;", not "<".
        // A numeric reference's closing ';' goes with it: "&#38;" is taken as "&#38".
        ioString=ioString.replaceAll("&#(60|62|39|34|38|x3[Cc]|x3[Ee]|x27|x22|x26);", "&#$1");
        ioString=ioString.replace("&lt;", "<");
        ioString=ioString.replace("&#60","<");
        ioString=ioString.replace("&#x3C","<");
        ioString=ioString.replace("&#x3c","<");
        ioString=ioString.replace("&gt;",">");
        ioString=ioString.replace("&#62",">");
        ioString=ioString.replace("&#x3E",">");
        ioString=ioString.replace("&#x3e",">");
        ioString=ioString.replace("&apos;","'");
        ioString=ioString.replace("&#39","'");
        ioString=ioString.replace("&#x27","'");
        ioString=ioString.replace("&quot;","\"");
        ioString=ioString.replace("&#34","\"");
        ioString=ioString.replace("&#x22","\"");
        ioString=ioString.replace("&amp;","&#38");
        ioString=ioString.replace("&#x26","&");
        ioString=ioString.replace("&#38","&");

        return ioString;
    }

    /**
     * Method to check whether the buffer starts with the given string 
     *   - consumes the matched string 
     * 
     * @param key
     * @return
     */
    protected Boolean compareBuffer(String key) 
    {
        // An empty buffer never matches. When the buffer is shorter than key but is a prefix of
        // it, the rest of the buffer is consumed and counted as a match. So buffer "</W" matches
        // "</WISPAccessGatewayParam".
        Boolean tResult = false;
        
        // Sanity check.
        if(buffer.length() <= 0) tResult = false;
        else {
             // Compare the buffer's characters to the string.
             if(key.length() <= buffer.length()) {
                 if(buffer.startsWith(key)) {
                     buffer = buffer.substring(key.length());
                     tResult = true;
                     }
                 }

             // Buffer is shorter
            else if(key.startsWith(buffer)) {
                buffer = "";
                tResult = true;
                }
            }
        
        return tResult;
    }

    /**
     * Remove the whitespace in the buffer,
     * 
     * @return
     */
    protected Boolean skipWhitespace() 
    {
        // Returns whether anything was removed; skipInnerspace uses this to decide whether to loop
        // again.
        boolean tResult = false;
        
        while((buffer.length() > 0) && Character.isWhitespace(buffer.charAt(0))) 
            {
            buffer = buffer.substring(1);
            tResult = true;
            }
        
        return tResult;
    }

    /**
     * Method to remove comments and whitespace from the start of the buffer
     */
    protected void skipInnerspace() 
    {
        // Repeats until a pass removes neither a comment nor whitespace, so a mixed run such as "
        // <!-- a --> <!-- b -->" is consumed in full.
        boolean tDone = false;
        
        
        do  {
            tDone = false;
          
            // Search for a comment.
            if(compareBuffer(kCommentStart)) {
                // Remove chars until comment terminator.
                tDone = true;
                // Drops one character at a time until "-->" has been consumed along with the
                // comment body.
                while(!compareBuffer(kCommentEnd))
                    buffer = buffer.substring(1);
                }
            
            
            // Search for whitespace.
            if(skipWhitespace()){
            	tDone = true;
            	}
            // continue until the buffer is exhausted or 
            //  no more whitespace and comments are found.
            }
        while(tDone && (buffer.length() > 0));
    }

   
    /**
     * Method to consume the string until the given char is found
     * 
     * @param key
     */
    protected void skipPastChar(char key) 
    {
        // Consumes up to and including key. If key is absent, the buffer ends up empty.
        if(buffer.length() > 0) 
        {
            // Remove characters from buffer until the specified key is found
            while((buffer.length() > 0) && (buffer.charAt(0) != key))
                buffer = buffer.substring(1);
           // Strip off the key character
            if(buffer.length() > 0)
                buffer = buffer.substring(1);
        }
            
    }

    /** 
     * Utility method returns the next token up to whitespace, '/' or '>' 
     *  
     * @return
     */
    private String nextString() 
    {
        
        // The token is removed from the buffer, but the character that stopped it is left in
        // place. An empty result leaves the buffer unchanged.
        int tIndex = 0;
        
        while((buffer.length() - tIndex) > 0 && !Character.isWhitespace(buffer.charAt(tIndex)) && (buffer.charAt(tIndex) != '>') && (buffer.charAt(tIndex) != '/')) 
            {
            tIndex++;
            }
        String tResult;
        
        if(tIndex == 0) tResult = "";
        else 
            {
            tResult = buffer.substring(0, tIndex);
            buffer = buffer.substring(tIndex);
            }
        
        return tResult;
    }

    
    /**
     * Method returns string until the given char is found
     * 
     * @param key
     * @return
     */
    private String stringToChar(char key) {
        // Removes and returns the text before key, leaving key in the buffer. Returns "" when key
        // comes first, and the rest of the buffer when key is absent.
        int tIndex = 0;
        
        while((buffer.length() - tIndex) > 0 && (buffer.charAt(tIndex) != key))
            tIndex++;
        
        String tResult;
        if(tIndex == 0) tResult = "";
        else {
            tResult = buffer.substring(0, tIndex);
            buffer = buffer.substring(tIndex);
            }
        
        return tResult;
    }

    /**
     * Method setGISTagValue sets the Tag value 
     * 
     * Populates the GISInfo object
     *   
     * @param tagname
     * @param tagvalue
     */
    
    protected void setGISTagValue(String tagname,String tagvalue)
    {
		// Names match case-insensitively, and unknown names are ignored. Numeric values are
		// trimmed and then parsed, so a non-numeric value throws NumberFormatException to the
		// caller.
		Log.i(TAG,"GIS Tag Name: " + tagname + " GIS Tag value:" + tagvalue);

    	if(tagname.equalsIgnoreCase("AccessProcedure"))
        	{
            gisInfo.setAccessProcedure(tagvalue);
        	} 
        else
        if(tagname.equalsIgnoreCase("AccessLocation")) 
            {
            gisInfo.setAccessLocation(tagvalue);
            }
        else
        if(tagname.equalsIgnoreCase("LocationName")) 
            {
            gisInfo.setLocationName(tagvalue);
            }
        else
	    if(tagname.equalsIgnoreCase("LoginURL")) 
		    {
	        gisInfo.setLoginURL(tagvalue);
		    }
        else
	    if(tagname.equalsIgnoreCase("AbortLoginURL")) 
		    {
	        gisInfo.setAbortLoginURL(tagvalue);
		    }
        else
        if(tagname.equalsIgnoreCase("LoginResultsURL")) 
            {
            gisInfo.setLoginResultsURL(tagvalue);
            }
        else
	    if(tagname.equalsIgnoreCase("NextURL")) 
		    {
	        gisInfo.setNextURL(tagvalue);
		    }
        else
        if(tagname.equalsIgnoreCase("LogoffURL")) 
            {
            gisInfo.setLogoffURL(tagvalue);
            }
        else
	    if(tagname.equalsIgnoreCase("Delay")) 
		    {
		    tagvalue=tagvalue.trim();
	        gisInfo.setDelay(Integer.parseInt(tagvalue));
		    }
        else
	    if(tagname.equalsIgnoreCase("MessageType")) 
		    {
		    tagvalue=tagvalue.trim();
	        gisInfo.setMessageType(Integer.parseInt(tagvalue));
		    }
        else
	    if(tagname.equalsIgnoreCase("ResponseCode")) 
		    {
		    tagvalue=tagvalue.trim();
	        gisInfo.setResponseCode(Integer.parseInt(tagvalue));
		    }
        else
        if(tagname.equalsIgnoreCase("RedirectionURL")) 
	        {
	        gisInfo.setRedirectionURL(tagvalue);
	        }
    }
}
