package lk.dialog.wifi.Util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import lk.dialog.wifi.Auth.DSService;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;

/**
 * The class for application logging, as we utilize the built in logging for
 * ADB, we need our own logging to save the logs in the internal storage.
 */
public class Log {
    /** Log tag */
    private final static String TAG = "OM.Log";

    /** Instance of PrintWriter */
    private static PrintWriter mFw = null;
    /**
     * Not final, because createInstance replaces these with the DS file names in a process other
     * than the main one.
     */
    private static String LOG1 = "om1.txt";
    private static String LOG2 = "om2.txt";
    private static String DSLOG1 = "ds1.txt";
    private static String DSLOG2 = "ds2.txt";
    private static int mLogLevel = android.util.Log.DEBUG;

    private static int mCount = 0;

    private static Context mContext;
    private static TextToSpeech mTts;

    private static iPassFile mOldLog;
    private static iPassFile mCurrentLog;

    /** Date formater */
    private static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    /**
     * Set up logging and open the log file. A process other than the main one
     * writes to its own log files.
     *
     * @param context a context.
     * @param mainProcess true if called from the main process.
     */
    public static void createInstance(Context context, boolean mainProcess) {
        mContext = context;

        // The names must be changed before openLogFile, which reads them.
        if (!mainProcess) {
            LOG1 = DSLOG1;
            LOG2 = DSLOG2;
        }

        openLogFile(context);
    }

    private static void openLogFile(Context context) {
        File dirLog = context.getDir("LOG", Context.MODE_PRIVATE);

        iPassFile log1 = new iPassFile(dirLog + "/" + LOG1);
        iPassFile log2 = new iPassFile(dirLog + "/" + LOG2);

        try {
            // The more recently modified file becomes current, so logging resumes in the file
            // written last. On equal times log1 wins.
            if (log1.lastModified() >= log2.lastModified()) {
                mCurrentLog = log1;
                mOldLog = log2;
            } else {
                mCurrentLog = log2;
                mOldLog = log1;
            }

            // Opened in append mode, so earlier lines survive a restart. The device header is
            // added on every open.
            mFw = new PrintWriter(new FileWriter(mCurrentLog, true));

            String deviceInfo = String.format(
                    "******DEVICE INFO******\nOS version: %s\nManufacturer: %s\nModel: %s\n"
                            + context.getString(R.string.target_class) + " version: %s\n",
                    android.os.Build.VERSION.RELEASE, android.os.Build.MANUFACTURER, android.os.Build.MODEL,
                    App.getProductVersion(context) + " [" + context.getString(R.string.ipass_internal_version_number)
                            + "]");

            mFw.println(deviceInfo);

        } catch (Exception e) {
            // If opening fails, mFw stays null and log() writes only to the system log.
            android.util.Log.e(TAG, "Error opening log file " + e.getMessage());
        }

    }

    /**
     * Turn on or off different log levels
     * @param level the level
     */
    public static void setLogLevel(int level) {
        mLogLevel = level;

        i(TAG, "setting log level to " + Integer.toString(mLogLevel));

        // Only VERBOSE creates the speech engine. Any other level shuts down an existing one, and
        // speak also checks the level, so the shut-down engine is not used.
        if (mLogLevel == android.util.Log.VERBOSE) {
            if (mTts != null) {
                mTts.shutdown();
            }
            /* Enable TTS with adjusted pitch and speech rate */
            mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        mTts.setPitch(1.2f);
                        mTts.setSpeechRate(.8f);
                    }
                }
            });
        } else if (mTts != null) {
            mTts.shutdown();
        }
    }

    public static int getLogLevel() {
        return mLogLevel;
    }

    public static void flush() {
        if (mFw != null) {
            mFw.flush();
        }
    }

    /**
     * Close the file if it is open
     */
    public static void close() {
        if (mFw != null) {
            try {
                mFw.flush();
                mFw.close();
            } catch (Exception e) {
                android.util.Log.e(TAG, e.getMessage());
            }
            // After close, log() skips the file and writes only to the system log.
            mFw = null;
        }
    }

    public static void a(String tag, String mesg) {
        log(android.util.Log.ASSERT, "A", tag, mesg);
    }

    public static void e(String tag, String mesg) {
        log(android.util.Log.ERROR, "E", tag, mesg);
    }

    public static void w(String tag, String mesg) {
        log(android.util.Log.WARN, "W", tag, mesg);
    }

    public static void i(String tag, String mesg) {
        log(android.util.Log.INFO, "i", tag, mesg);
    }

    public static void d(String tag, String mesg) {
        log(android.util.Log.DEBUG, "d", tag, mesg);
    }

    public static void v(String tag, String mesg) {
        log(android.util.Log.VERBOSE, "v", tag, mesg);
    }

    public static void ui(String tag, String mesg) {
        log(android.util.Log.DEBUG, "d", tag, "<UI> " + mesg);
    }

    public static void def(String tag, String mesg) {
        log(android.util.Log.DEBUG, "d", tag, "<DEFAULT> " + mesg);
    }

    public static void speak(String mesg) {
        if (mLogLevel <= android.util.Log.VERBOSE && mTts != null) {
            mTts.speak(mesg, TextToSpeech.QUEUE_ADD, null);
        }
    }

    public static String getTag(Object o) {
        // For example, lk.dialog.wifi.Util.Log gives "OM.Log". A name with no package is used
        // whole.
        String className = o.getClass().getName();
        int index = className.lastIndexOf(".");

        if (index != -1) {
            className = className.substring(index + 1);
        }

        return "OM." + className;
    }

    private static char level2Char(int level) {
        char ret = '?';

        if (level >= android.util.Log.VERBOSE && level <= android.util.Log.ERROR) {
            // The index is the android.util.Log constant: VERBOSE 2 gives 'v', INFO 4 gives 'i'
            // and ERROR 6 gives 'E'. ASSERT 7 is out of range and gives '?'.
            ret = "__vdiwE".charAt(level);
        }

        return ret;
    }

    /**
     * Write a line to the log file and to the system log
     * 
     * @param tag : TAG of the source
     * @param mesg : message
     */
    private static synchronized void log(int level, String strLevel, String tag, String mesg) {
        try {
            // The finally block still runs after this return, so filtered messages, and messages
            // logged when no file is open, still reach the system log.
            if (level < mLogLevel || mFw == null) {
                return;
            }

            if (mesg == null) {
                mesg = "";
            }

            Date d = new java.util.Date();
            // Line format: timestamp, then pid/thread id/level char/tag, then the message.
            String log = String.format("%s %d/%d/%s/%s %s", mDateFormat.format(d), android.os.Process.myPid(), Thread
                    .currentThread().getId(), level2Char(level), tag, mesg);

            if (mFw != null) {
                mFw.println(log);
                doMaintenance();
            }
        } catch (Exception e) {
            android.util.Log.println(level, "OM", String.format("%s(%d) %s", tag, Thread.currentThread().getId(),
                    "log exception" + e.getMessage()));
        } finally {
            android.util.Log.println(level, "OM",
                    String.format("%s(%d) %s", tag, Thread.currentThread().getId(), mesg));
        }
    }

    /**
     * This method is used to do log file and easywifi file maintenance.
     * The purpose of this method is to minimize disk footprint
     * of application files. When the current log file exceeds 2000000 bytes,
     * logging switches to the other log file, overwriting it.
     * When easywifi.txt exceeds 500000 bytes it is copied to easywifi_bak.txt
     * and deleted.
     */

    private static void doMaintenance() throws IOException {
        // Size checks run only on every 100th line, so a file can pass the limit by up to 99 lines
        // before it rotates.
        if (++mCount % 100 != 0) {
            return;
        }

        mFw.flush();

        // Rotation swaps the two files and truncates the older one, so disk use stays near two
        // files of about 2000000 bytes each.
        if (mCurrentLog.length() > 2000000) {
            mFw.close();

            iPassFile temp = mCurrentLog;
            mCurrentLog = mOldLog;
            mOldLog = temp;

            // re-open the file overwriting existing data
            mFw = new PrintWriter(new FileWriter(mCurrentLog, false));
        }

        // back up and delete easywifi.txt if it is more than 500000 bytes
        iPassFile easyWifi = new iPassFile(Constants.OM_DIR + "easywifi.txt");
        if (easyWifi.exists()) {
            if (easyWifi.length() > 500000) {
                try {
                    iPassFile easyWifiBak = new iPassFile(Constants.OM_DIR + "easywifi_bak.txt");
                    easyWifiBak.copyFile(easyWifi);
                    // Deletion happens only if copyFile returned without throwing.
                    easyWifi.delete();
                } catch (Exception e) {
                    // log is synchronized, and Java monitors are reentrant, so this call back into
                    // log from inside log does not block the same thread.
                    e("Log", e.getMessage());
                }
            }
        }
    }

    /**
     * Zip the log files and offer them for sending. The DS service is first asked to flush its log.
     * 
     * @param context a context.
     */
    public static void send(Context context) {
        try {
            Intent intent = new Intent(mContext, DSService.class);

            // DSService is asked to flush its log before the files are zipped.
            intent.setAction(DSService.ACTION_FLUSHLOG);
            context.startService(intent);

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            flush();

            String exclude[];
            // Preference XML files are left out of the zip unless debugging is on.
            if (UserPref.getInstance(mContext).isDebugging()) {
                exclude = new String[] {
                        ".zip", ".apk", ".so"
                };
            } else {
                exclude = new String[] {
                        ".zip", ".apk", ".so", "_preferences.xml"
                };
            }

            String state = Environment.getExternalStorageState();
            // Without mounted external storage, only a toast is shown and nothing is zipped or
            // sent.
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(mContext, mContext.getString(R.string.sdcard_check), Toast.LENGTH_SHORT).show();
            } else {
                String dirs[] = {
                        Constants.OM_DIR, mContext.getApplicationInfo().dataDir
                };

                // Zips OM_DIR and the app's private data directory, leaving out the excluded
                // patterns.
                ZipUtil.zip(dirs, Constants.OM_LOG_ZIP, exclude);

                emailIntent.setType("application/zip");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        String.format(mContext.getString(R.string.about_device_logs), mContext
                                .getString(R.string.app_name)));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mContext
                        .getString(R.string.about_describe_malfunction));
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(Constants.OM_LOG_ZIP)));
                context.startActivity(Intent.createChooser(emailIntent, mContext.getString(R.string.sendlogusing)));
            }
        } catch (Exception ex) {
            e(TAG, "Exception: " + ex.getMessage());
        }
    }
}
