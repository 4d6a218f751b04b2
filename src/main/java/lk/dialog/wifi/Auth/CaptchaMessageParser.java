/*
 * Base pull parser for captcha replies, built on GISMessageParser. parse cuts the first
 * CaptchaReply or CaptchaPollReply element out of a buffer, and processXmlResponse walks it event
 * by event, keeping a stack of open element names and the latest text. processXml is the per-event
 * hook that subclasses override. At each closing tag it matches the stack against fixed paths with
 * isCurrentPath and hands the text to setGISTagValue. State lives in the instance, so one parser
 * handles one reply at a time.
 */
package lk.dialog.wifi.Auth;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import lk.dialog.wifi.Util.Log;
import lk.dialog.wifi.Util.StringUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CaptchaMessageParser extends GISMessageParser
{
	private static final String TAG = "OM.CaptchaMessageParser";

	private static final String GC_MESSAGE_CAPTCHA_REPLY_TAG = "<CaptchaReply>";
	private static final String GC_MESSAGE_CAPTCHA_REPLY_END_TAG = "</CaptchaReply>";
	private static final String GC_MESSAGE_CAPTCHA_POLL_REPLY_TAG = "<CaptchaPollReply>";
	private static final String GC_MESSAGE_CAPTCHA_POLL_REPLY_END_TAG = "</CaptchaPollReply>";
	
	private final String CAPTCHAREPLY = "CaptchaReply";
	private final String CAPTCHAPOLLREPLY = "CaptchaPollReply";
	
	protected final String MESSAGETYPE = "MessageType";
	protected final String RESPONSECODE = "ResponseCode";
	
	private final String[] CAPTCHAREPLY_PATH = { CAPTCHAREPLY };
	private final String[] CAPTCHAPOLLREPLY_PATH = { CAPTCHAPOLLREPLY };
	
	private final String[] CR_MESSAGETYPE_PATH = { CAPTCHAREPLY, MESSAGETYPE };
	private final String[] CR_RESPONSECODE_PATH = { CAPTCHAREPLY, RESPONSECODE };

	private final String[] CPR_MESSAGETYPE_PATH = { CAPTCHAPOLLREPLY, MESSAGETYPE };
	private final String[] CPR_RESPONSECODE_PATH = { CAPTCHAPOLLREPLY, RESPONSECODE };

	/**
	 * Names of the currently open elements, outermost first; pushed on a start tag and popped
	 * after processXml sees the matching end tag.
	 */
	private ArrayList<String> mElementPath;
	/**
	 * Text of the most recent TEXT event; an end-tag handler reads it through getText().
	 */
	private String mText;
	
	public CaptchaMessageParser()
	{
		mElementPath = new ArrayList<String>();
	}

	public boolean isCaptchaAvailable(String buffer) 
	{
		boolean	captchaAvailable = false;
		if(StringUtil.isNullOrEmpty(buffer))
		{
			Log.e(TAG, "Not a valid captcha");
		}
		else
		{
			// Only the opening tag is checked here, so a reply with no closing tag still counts as
			// available, unlike in extractCaptchaBody.
			int captchaStart = buffer.indexOf(GC_MESSAGE_CAPTCHA_REPLY_TAG);
			if(captchaStart < 0)
			{
				captchaStart = buffer.indexOf(GC_MESSAGE_CAPTCHA_POLL_REPLY_TAG);
				if(captchaStart >= 0)
				{
					captchaAvailable = true;
				}
			}
			else
			{
				captchaAvailable = true;
			}
		}
		return captchaAvailable;
	}
	
	private String extractCaptchaBody(String buffer)
	{
		String returnVal = "";

		do
		{
			if(StringUtil.isNullOrEmpty(buffer))
			{
				returnVal = "";
				break;
			}

			boolean captchaQuery = true;

			int captchaStart = buffer.indexOf(GC_MESSAGE_CAPTCHA_REPLY_TAG);
			if(captchaStart < 0)
			{
				captchaStart = buffer.indexOf(GC_MESSAGE_CAPTCHA_POLL_REPLY_TAG);
				captchaQuery = false;
			}
			if(captchaStart < 0)
			{
				returnVal = "";
				break;
			}

			// Always finds the '<' of the tag just matched, so the body starts at the opening tag
			// itself.
			int xmlBodyStartIndex = buffer.indexOf('<', captchaStart);
			if(xmlBodyStartIndex < 0)
			{
				returnVal = "";
				break;
			}

			int xmlBodyEndIndex;
			if(captchaQuery)
			{
				xmlBodyEndIndex =
				buffer.indexOf(GC_MESSAGE_CAPTCHA_REPLY_END_TAG, xmlBodyStartIndex+1);
				if(xmlBodyEndIndex >= 0)
					xmlBodyEndIndex += GC_MESSAGE_CAPTCHA_REPLY_END_TAG.length();
			}
			else
			{
				xmlBodyEndIndex =
				buffer.indexOf(GC_MESSAGE_CAPTCHA_POLL_REPLY_END_TAG, xmlBodyStartIndex+1);
				if(xmlBodyEndIndex >= 0)
					xmlBodyEndIndex += GC_MESSAGE_CAPTCHA_POLL_REPLY_END_TAG.length();
			}
			if(xmlBodyEndIndex < 0)
			{
				returnVal = "";
				break;
			}

			// Example: for 'ab<CaptchaReply>..</CaptchaReply>c' the result runs from index 2
			// through the closing '>', dropping the text around it.
			returnVal = buffer.substring(xmlBodyStartIndex, xmlBodyEndIndex);
		}
		while(false);

		return returnVal;
	}

	public void processXmlResponse(String response)
	{
		try
		{
			XmlPullParserFactory parserCreator = 
					XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = parserCreator.newPullParser();

			InputStream inputStream = 
					new ByteArrayInputStream(response.getBytes());
			xmlParser.setInput(inputStream, null);

			boolean retval = true;

			while (xmlParser.getEventType() != XmlPullParser.END_DOCUMENT)
			{
				// check if new tag is found, if yes add to list
				if (xmlParser.getEventType() == XmlPullParser.START_TAG)
				{
					// Pushed before processXml runs, so a start-tag handler already sees the new
					// element on the path.
					mElementPath.add(xmlParser.getName());
				}
				else if (xmlParser.getEventType() == XmlPullParser.TEXT)
				{
					mText = xmlParser.getText();
					// A lone newline between tags is treated as empty text.
					if(true == mText.equals("\n"))
					{
						mText = "";
					}
				}
				retval = processXml(xmlParser);
				if(!retval)
				{
					break;
				}

				// end tag remove data from
				if (xmlParser.getEventType() == XmlPullParser.END_TAG)
				{
					// Popped after processXml, so an end-tag handler still sees the closing
					// element. Example: at </MessageType> inside <CaptchaReply> the path is
					// [CaptchaReply, MessageType], which matches CR_MESSAGETYPE_PATH.
					mElementPath.remove(mElementPath.size() - 1);
				}
				xmlParser.nextToken();
			}
		}
		catch (Exception e)
		{

			// Any parser or conversion error ends the walk; values already stored stay, and the
			// caller is not told.
			Log.e(TAG, e.getMessage());
		}
	}

	protected boolean processXml(XmlPullParser parser) 
			throws IOException, XmlPullParserException
	{
		switch (parser.getEventType())
		{
			case XmlPullParser.START_TAG:
			{
				if(isCurrentPath(CAPTCHAREPLY_PATH))
				{
					Log.i(TAG, "Processing CaptchaReply");
				}
				else if(isCurrentPath(CAPTCHAPOLLREPLY_PATH))
				{
					Log.i(TAG, "Processing CaptchaPollReply");
				}
				break;
			}

			case XmlPullParser.END_TAG:
			{
				if(isCurrentPath(CR_MESSAGETYPE_PATH) ||
						isCurrentPath(CPR_MESSAGETYPE_PATH))
				{
					setGISTagValue(MESSAGETYPE, getText());
				}
				else if(isCurrentPath(CR_RESPONSECODE_PATH) ||
						isCurrentPath(CPR_RESPONSECODE_PATH))
				{
					setGISTagValue(RESPONSECODE, getText());
				}
				break;
			}
		}

		return true;
	}

	public boolean isCurrentPath(String[] path)
	{
		boolean retVal = false;

		// does path depth match the depth of the current path list
		if (path.length == mElementPath.size())
		{
			retVal = true;

			for (int i = 0; i < path.length; i++)
			{
				// check if each element matches
				if (!mElementPath.get(i).equals(path[i]))
				{
					retVal = false;
					break;
				}
			}
		}
		else 
		{
			retVal = false;
		}

		return retVal;
	}

	protected String getText()
	{
		return mText;
	}

	@Override
	public boolean parse(String buffer) 
	{
		Log.i(TAG, "Start CaptchaMessageParser.Parse");
		boolean	retVal = false;

		do
		{
			if(StringUtil.isNullOrEmpty(buffer))
			{
				break;
			}

			String captchaBody = extractCaptchaBody(buffer);
			if(StringUtil.isNullOrEmpty(captchaBody))
			{
				Log.e(TAG, "Captcha body not found");
				break;
			}

			processXmlResponse(captchaBody);
			// Set once the body was extracted, even if the XML inside it failed to parse.
			retVal = true;
		} while(false);

		return retVal;
	}
}
