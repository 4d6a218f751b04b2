package lk.dialog.wifi.Data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML parser for google Geocode query
 */
public class GeocodeResponseXml extends XmlConfig {

    private final String GEOCODE_RESPONSE = "GeocodeResponse";
    private final String RESULT = "result";
    private final String GEOMETRY = "geometry";
    private final String LOCATION = "location";
    private final String LAT = "lat";
    private final String LNG = "lng";
    private final String STATUS = "status";

    // paths
    private final String[] LAT_PATH =
            {GEOCODE_RESPONSE, RESULT, GEOMETRY, LOCATION, LAT};
    /**
     * Latitude and longitude are read from the result/geometry/location path of the response's
     * first result.
     */
    private final String[] LNG_PATH =
            {GEOCODE_RESPONSE, RESULT, GEOMETRY, LOCATION, LNG};
    private final String[] STATUS_PATH =
            {GEOCODE_RESPONSE, STATUS};
    private final String[] RESULT_PATH =
            {GEOCODE_RESPONSE, RESULT};

    // fields
    private float mLat = 0;
    private float mLng = 0;
    private boolean mOk = false;
    private boolean mHasResult = false;

    /**
     * Constructor
     */
    public GeocodeResponseXml() {
    }

    /**
     * Get the Latitude value
     */
    public float getLat() {
        return mLat;
    }

    /**
     * Get the Longitude value
     */
    public float getLng() {
        return mLng;
    }

    public int getLatE6() {
        // Converts degrees to integer microdegrees, truncated toward zero. For example, 6.9271
        // gives about 6927100.
        return (int) (mLat * 1e6f);
    }

    public int getLngE6() {
        return ((int) (mLng * 1e6f));
    }

    /**
     * Ok
      */
    public boolean isOk() {
        return mOk;
    }

    @Override
    boolean processXml(XmlPullParser parser) throws IOException,
            XmlPullParserException {

        switch (parser.getEventType()) {
            case XmlPullParser.END_TAG:


                // look for GeocodeResponse location values and status; results come most
                // relevant first, so only the first one's location is kept
                if (isCurrentPath(RESULT_PATH)) {
                    mHasResult = true;
                } else if (isCurrentPath(LAT_PATH) && !mHasResult) {
                    // Text that is not a number makes parseFloat throw NumberFormatException out
                    // of this method.
                    mLat = Float.parseFloat(getText());
                } else if (isCurrentPath(LNG_PATH) && !mHasResult) {
                    mLng = Float.parseFloat(getText());
                } else if (isCurrentPath(STATUS_PATH)) {
                    // Only the exact, case-sensitive status "OK" marks the response as usable.
                    mOk = getText().equals("OK");
                }
                break;

        }


        return true;
    }
}
