/*
 * Checks that SearchUtil.findFileOnSdCard finds a file in a folder of external storage by its name
 * plus extension. Another .kml file in the folder gives null. Once a file exists whose name has
 * the space turned into an underscore, its absolute path is returned.
 */
package lk.dialog.wifi.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** A named file looked for on the sdcard, in its folders too. */
@RunWith(RobolectricTestRunner.class)
public class SearchUtilTest {

    @Test
    public void onlyTheNamedFileIsFoundInAFolder() throws Exception {
        // The lookups run with external storage in the mounted state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File maps = new File(Environment.getExternalStorageDirectory(), "maps");
        maps.mkdirs();
        File other = new File(maps, "city roads.kml");
        other.createNewFile();

        // Only a file of another name is present yet, so the result must be null rather than the
        // first .kml found.
        assertNull(SearchUtil.findFileOnSdCard("hotspot map", ".kml"));

        // the name with its space swapped, in a folder
        other.delete();
        File named = new File(maps, "hotspot_map.kml");
        named.createNewFile();
        assertEquals(named.getAbsolutePath(), SearchUtil.findFileOnSdCard("hotspot map", ".kml"));
    }
}
