/*
 * Base for XML configuration readers: readXML pulls events from a stream, keeps a stack of open
 * element names and the last text seen, and passes each event to the subclass's processXml, which
 * can use isCurrentPath, getText and getBoolean to decide what to store.
 */
package lk.dialog.wifi.Data;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import lk.dialog.wifi.Util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class XmlConfig {

	private final String TAG = "OM.XmlConfig";
	private ArrayList<String> mElementPath = new ArrayList<String>();
	private String mText;
	private final String YES = "YES";

	abstract boolean processXml(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException;

	public void readXML(final InputStream xmlData) throws Exception {
		try {
			final XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			final XmlPullParser xmlPullParser = pullParserFactory.newPullParser();

			xmlPullParser.setInput(xmlData, null);

			while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
					mElementPath.add(xmlPullParser.getName());
				} else if (xmlPullParser.getEventType() == XmlPullParser.TEXT) {
					mText = xmlPullParser.getText();
					
					// A text node that is only a newline counts as empty; mText is not reset on
					// tags, so getText returns the last text read.
					if (mText.equals("\n")) {
						mText = "";
					}
				}

				// Returning false from processXml stops parsing early; the closing element is
				// popped only after processXml has seen it.
				if (processXml(xmlPullParser)) {
					if (xmlPullParser.getEventType() == XmlPullParser.END_TAG) {
						mElementPath.remove(mElementPath.size()-1);
					}
					
					xmlPullParser.next();
				} else {
					break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception in reading XML data from file.");
			Log.e(TAG, e.getLocalizedMessage());
			throw e;
		}
	}

	protected String getText() {
		return mText;
	}

	public boolean isCurrentPath(final String [] path) {
		boolean ret = false;

		// Matches only the full path from the root, so {"a","b"} fails while inside a/b/c.
		if (path.length == mElementPath.size()) {
			ret = true;
			for (int i = 0; i < path.length; i++) {
				if (!(mElementPath.get(i).equals(path[i]))) {
					ret = false;
					break;
				}
			}
		}

		return ret;
	}

	public boolean isValid() {
		return true;
	}

	public boolean getBoolean() {
		// Case-insensitive, so "yes" and "Yes" are true and anything else is false.
		return getText().toUpperCase().equals(YES);
	}
}
