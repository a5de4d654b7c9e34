/*
 * Drives BeginActivity under Robolectric through its start paths: a first start with nothing
 * stored, a restart after the stored tool version falls behind, and opening zip or 7z archives by
 * ACTION_VIEW on a file Uri. The helper installed seeds the stored versions and a game/game.js
 * under Start.storageRoot, and archive builds the input file in a temporary folder. Each test then
 * waits through Start.nextStarted or Start.waitFor, because the app's work runs on its own
 * threads. It then checks the started intent's extensionImport extra, the files left under the
 * storage root and the messages view.
 */
package com.cyterix.xuanwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeginActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The preferences file where the tests seed and read the version and toolVersion values that
     * the activity is expected to keep.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("nonamexuanwu", Context.MODE_PRIVATE);

    /**
     * setup runs the activity through create, start and resume before returning it; work it hands
     * to other threads may still be running.
     */
    private BeginActivity launch(Intent intent) {
        return Robolectric.buildActivity(BeginActivity.class, intent).setup().get();
    }

    /**
     * Opens the file as another app's open-with would: an ACTION_VIEW intent carrying a file Uri.
     */
    private BeginActivity open(File file) {
        return launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    }

    /** The game unpacked and the tool current, as a first start leaves them. */
    private void installed(long toolVersion) throws Exception {
        // Version 5 and tool version 8 are what the first-start test expects afterwards, so a
        // caller passing 7 leaves only the tool behind.
        prefs.edit().putLong("version", 5).putLong("toolVersion", toolVersion).commit();
        // The game folder with its game.js, as a first start leaves it; an empty game.js is enough
        // here.
        new File(Start.storageRoot(), "game").mkdirs();
        new File(Start.storageRoot(), "game/game.js").createNewFile();
    }

    /** A zip or, by its name, a 7z archive of entries given as name, content. */
    private File archive(String name, String... entries) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // The name's ending alone picks the format: a .7z name gives a 7z archive, anything else a
        // zip.
        if (name.endsWith(".7z")) {
            try (SevenZOutputFile out = new SevenZOutputFile(file)) {
                // Entries alternate name and content, so i steps by two and the count must be
                // even.
                for (int i = 0; i < entries.length; i += 2) {
                    SevenZArchiveEntry entry = new SevenZArchiveEntry();
                    entry.setName(entries[i]);
                    out.putArchiveEntry(entry);
                    out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                    out.closeArchiveEntry();
                }
            }
        } else {
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
                for (int i = 0; i < entries.length; i += 2) {
                    // No closeEntry is needed: putNextEntry closes the previous entry, and closing
                    // the stream finishes the last one.
                    out.putNextEntry(new ZipEntry(entries[i]));
                    out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return file;
    }

    private static String extension(String name) {
        // The smallest extension.js that names its extension inside a game.import call; for
        // "myext" it holds name:"myext".
        return "game.import(\"extension\",function(){return {name:\"" + name + "\",content:function(){}}});";
    }

    @Test
    public void firstStartUnpacksTheGameAndOpensTheGameScreen() throws Exception {
        // Nothing is seeded, so this is a first start: the game and the xwtool extension end up on
        // disk, both versions are stored, and BeginActivity finishes after starting MainActivity.
        BeginActivity begin = launch(new Intent(Intent.ACTION_MAIN));

        assertEquals(MainActivity.class.getName(), Start.nextStarted().getComponent().getClassName());
        assertTrue(new File(Start.storageRoot(), "game/game.js").isFile());
        assertTrue(new File(Start.storageRoot(), "extension/xwtool/extension.js").isFile());
        assertEquals(5, prefs.getLong("version", 0));
        assertEquals(8, prefs.getLong("toolVersion", 0));
        assertTrue(begin.isFinishing());
    }

    @Test
    public void toolUpdateUnpacksTheToolExtension() throws Exception {
        // Tool version 7 is behind the 8 the first start stores, so the launch unpacks xwtool
        // again and passes it on for import.
        installed(7);
        launch(new Intent(Intent.ACTION_MAIN));

        assertEquals("xwtool", Start.nextStarted().getStringExtra("extensionImport"));
        assertTrue(new File(Start.storageRoot(), "extension/xwtool/extension.js").isFile());
        assertEquals(8, prefs.getLong("toolVersion", 0));
    }

    @Test
    public void extensionZipIsUnpackedUnderItsName() throws Exception {
        // With the tool current, opening goes straight to import; the name comes from
        // extension.js, and the other entries land under extension/myext.
        installed(8);
        open(archive("ext.zip", "extension.js", extension("myext"), "data/a.txt", "a"));

        Intent main = Start.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("myext", main.getStringExtra("extensionImport"));
        assertTrue(new File(Start.storageRoot(), "extension/myext/data/a.txt").isFile());

        // A name that leads out of the extension folder is refused.
        TextView messages = open(archive("up.zip", "extension.js", extension("../up"))).findViewById(R.id.messages);
        // The failure shows only in the messages view and nothing is started; waitFor idles the
        // looper until the message arrives.
        assertTrue(Start.waitFor(() -> messages.getText().toString().contains("文件解压出现异常")));
        // "../up" taken under extension/ would reach the root's up folder, so its absence shows
        // that nothing was written there.
        assertFalse(new File(Start.storageRoot(), "up").exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void extensionNameIsReadFromTheNonamexwapkLine() throws Exception {
        installed(8);
        // With no game.import call, the name comes from a line of the form
        // nonamexwapk::name::NAME::nonamexwapkend.
        open(archive("ext.zip", "extension.js", "// nonamexwapk::name::myext::nonamexwapkend"));

        assertEquals("myext", Start.nextStarted().getStringExtra("extensionImport"));
        assertTrue(new File(Start.storageRoot(), "extension/myext/extension.js").isFile());
    }

    @Test
    public void gamePackageIsUnpackedIntoTheRoot() throws Exception {
        installed(8);
        // Entries under game/ make this a game package: they unpack relative to the storage root,
        // and MainActivity gets no extension to import.
        open(archive("game.zip", "game/game.js", "// new game", "game/more.js", ""));

        Intent main = Start.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNull(main.getStringExtra("extensionImport"));
        assertTrue(new File(Start.storageRoot(), "game/more.js").isFile());
    }

    @Test
    public void sevenZArchivesAreImportedAsZips() throws Exception {
        installed(8);
        // A 7z archive with the same entries is expected to take the same path as a zip.
        open(archive("first.7z", "extension.js", extension("first"), "dirA/a.txt", "a"));
        assertEquals("first", Start.nextStarted().getStringExtra("extensionImport"));
        assertTrue(new File(Start.storageRoot(), "extension/first/dirA/a.txt").isFile());

        // The work folder of the first import leaves nothing in the second.
        open(archive("second.7z", "extension.js", extension("second")));
        assertEquals("second", Start.nextStarted().getStringExtra("extensionImport"));
        assertTrue(new File(Start.storageRoot(), "extension/second/extension.js").isFile());
        // dirA exists only in the first archive.
        assertFalse(new File(Start.storageRoot(), "extension/second/dirA").exists());
    }

    @Test
    public void unknownZipIsKeptInImportFile() throws Exception {
        installed(8);
        // Neither extension.js nor game/ entries, so the archive is not recognised; it is expected
        // to be copied into importFile and nothing started.
        BeginActivity begin = open(archive("other.zip", "readme.txt", "x"));
        File importDir = new File(Start.storageRoot(), "importFile");

        // Waits for exactly one file, then idles once more so that updates posted after the copy
        // reach the messages view.
        assertTrue(Start.waitFor(() -> importDir.list() != null && importDir.list().length == 1));
        Start.idle();
        // The copy is named with the fixed prefix, then digits, then .zip.
        assertTrue(importDir.list()[0].matches("最近导入\\d+\\.zip"));
        assertTrue(((TextView) begin.findViewById(R.id.messages)).getText().toString().contains("无法识别的文件"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unparsedExtensionNameIsAskedFor() throws Exception {
        installed(8);
        // extension.js names no extension in either form, so the activity asks for one in a
        // dialog.
        File unnamed = archive("ext.zip", "extension.js", "var x = 1;");
        open(unnamed);
        assertTrue(Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the positive button with the field empty shows a toast and starts nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idle();
        assertEquals("请输入扩展名！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        open(unnamed);
        // A second open brings a new dialog; comparing with the first keeps the stale one from
        // being reused.
        assertTrue(Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(again).getView()).setText("given");
        // Confirming a typed name unpacks into extension/given and passes that name on.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("given", Start.nextStarted().getStringExtra("extensionImport"));
        assertTrue(new File(Start.storageRoot(), "extension/given/extension.js").isFile());
    }
}
