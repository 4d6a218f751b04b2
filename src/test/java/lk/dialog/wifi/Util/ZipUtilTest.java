/*
 * Checks ZipUtil's two ways of unpacking. extractZipFile takes an archive by name from one private
 * app folder and writes its entries, folder entries included, into another. unzip reads an archive
 * from a stream into a directory given as a path. The zip helper builds archives from name/text
 * pairs on any stream, and read loads a file back as UTF-8 for comparison.
 */
package lk.dialog.wifi.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A profile archive unpacked as the provisioning does it, and an archive read from a stream. */
@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {

    /** name/text pairs; a name ending in "/" is a folder's entry. */
    private static void zip(OutputStream to, String... entries) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(to);
        // Entries come in pairs, so i steps by 2; an odd count of arguments would throw
        // ArrayIndexOutOfBoundsException at entries[i + 1].
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry(entries[i]));
            // A folder entry such as "res/" is given empty text, so zero bytes are written for it.
            zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // Closing writes the archive's central directory and also closes the underlying stream, so
        // the FileOutputStream is released before extraction reads the file.
        zip.close();
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void profileWithAFolderIsExtracted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getDir creates the folder if needed; the same name "download" is then passed to
        // extractZipFile as the source folder.
        File download = context.getDir("download", Context.MODE_PRIVATE);
        zip(new FileOutputStream(new File(download, "Open_Mobile_Profile.zip")),
                "Profile.XML", "<Profile/>", "res/", "", "res/logo.txt", "logo");

        // The arguments are the source folder name, the archive file name and the destination
        // folder name; true is expected on success.
        assertTrue(ZipUtil.extractZipFile(context, "download", "Open_Mobile_Profile.zip", "Profile_update"));
        File dest = context.getDir("Profile_update", Context.MODE_PRIVATE);
        assertEquals("<Profile/>", read(new File(dest, "Profile.XML")));
        assertEquals("logo", read(new File(dest, "res/logo.txt")));
    }

    @Test
    public void streamWithTwoEntriesIsExtracted() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        zip(bytes, "Engine.XML", "<Engine/>", "Accounts.XML", "<Accounts/>");
        // A fresh temporary directory is used as the target, so no files are left over from
        // earlier runs.
        File dest = Files.createTempDirectory("unzip").toFile();

        assertTrue(ZipUtil.unzip(new ByteArrayInputStream(bytes.toByteArray()), dest.toString()));
        assertEquals("<Engine/>", read(new File(dest, "Engine.XML")));
        assertEquals("<Accounts/>", read(new File(dest, "Accounts.XML")));
    }
}
