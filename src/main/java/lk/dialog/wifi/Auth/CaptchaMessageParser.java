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

	private ArrayList<String> melementPath;
	private String mtext;
	
	public CaptchaMessageParser()
	{
		melementPath = new ArrayList<String>();
	}

	public boolean isCaptchaAvailable(String buffer) 
	{
		boolean	CaptchaAvailable = false;
		if(StringUtil.isNullOrEmpty(buffer))
		{
			Log.e(TAG, "Not a valid captcha");
		}
		else
		{
			int mCaptchaStart = buffer.indexOf(GC_MESSAGE_CAPTCHA_REPLY_TAG);
			if(mCaptchaStart < 0)
			{
				mCaptchaStart = buffer.indexOf(GC_MESSAGE_CAPTCHA_POLL_REPLY_TAG);
				if(mCaptchaStart >= 0)
				{
					CaptchaAvailable = true;
				}
			}
			else
			{
				CaptchaAvailable = true;
			}
		}
		return CaptchaAvailable;
	}
	
	private String ExtractCaptchaBody(String buffer)
	{
		String ReturnVal = "";

		do
		{
			if(StringUtil.isNullOrEmpty(buffer))
			{
				ReturnVal = "";
				break;
			}

			boolean CaptchaQuery = true;

			int mCaptchaStart = buffer.indexOf(GC_MESSAGE_CAPTCHA_REPLY_TAG);
			if(mCaptchaStart < 0)
			{
				mCaptchaStart = buffer.indexOf(GC_MESSAGE_CAPTCHA_POLL_REPLY_TAG);
				CaptchaQuery = false;
			}
			if(mCaptchaStart < 0)
			{
				ReturnVal = "";
				break;
			}

			int mXmlBodyStartIndex = buffer.indexOf('<', mCaptchaStart);
			if(mXmlBodyStartIndex < 0)
			{
				ReturnVal = "";
				break;
			}

			int mXmlBodyEndIndex;
			if(CaptchaQuery)
			{
				mXmlBodyEndIndex =
				buffer.indexOf(GC_MESSAGE_CAPTCHA_REPLY_END_TAG, mXmlBodyStartIndex+1);
				if(mXmlBodyEndIndex >= 0)
					mXmlBodyEndIndex += GC_MESSAGE_CAPTCHA_REPLY_END_TAG.length();
			}
			else
			{
				mXmlBodyEndIndex =
				buffer.indexOf(GC_MESSAGE_CAPTCHA_POLL_REPLY_END_TAG, mXmlBodyStartIndex+1);
				if(mXmlBodyEndIndex >= 0)
					mXmlBodyEndIndex += GC_MESSAGE_CAPTCHA_POLL_REPLY_END_TAG.length();
			}
			if(mXmlBodyEndIndex < 0)
			{
				ReturnVal = "";
				break;
			}

			ReturnVal = buffer.substring(mXmlBodyStartIndex, mXmlBodyEndIndex);
		}
		while(false);

		return ReturnVal;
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
					melementPath.add(xmlParser.getName());
				}
				else if (xmlParser.getEventType() == XmlPullParser.TEXT)
				{
					mtext = xmlParser.getText();
					if(true == mtext.equals("\n"))
					{
						mtext = "";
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
					melementPath.remove(melementPath.size() - 1);
				}
				xmlParser.nextToken();
			}
		}
		catch (Exception e)
		{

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
		if (path.length == melementPath.size())
		{
			retVal = true;

			for (int i = 0; i < path.length; i++)
			{
				// check if each element matches
				if (!melementPath.get(i).equals(path[i]))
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
		return mtext;
	}

	@Override
	public boolean parse(String buffer) 
	{
		Log.i(TAG, "Start CaptchaMessageParser.Parse");
		boolean	mRetVal = false;

		do
		{
			if(StringUtil.isNullOrEmpty(buffer))
			{
				break;
			}

			String captchaBody = ExtractCaptchaBody(buffer);
			if(StringUtil.isNullOrEmpty(captchaBody))
			{
				Log.e(TAG, "Captcha body not found");
				break;
			}

			processXmlResponse(captchaBody);
			mRetVal = true;
		} while(false);

		return mRetVal;
	}
}
