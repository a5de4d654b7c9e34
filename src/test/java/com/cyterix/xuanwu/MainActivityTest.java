/*
 * Drives MainActivity, the Cordova game screen, and the XuanwuTool plugin actions that the page
 * reaches through Start.exec. It checks what the web view loads, which share intents start and
 * what is copied into the cache for sharing. setUp gives each test a game/game.js of known content
 * under the storage root. Shares arrive as a chooser wrapping ACTION_SEND, which stream unwraps.
 * zipAndShareDir hands off to ZipAndShareActivity, which the tests build themselves from the
 * started intent.
 */
package com.cyterix.xuanwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.lingala.zip4j.ZipFile;

import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots of an earlier test's folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        new File(Start.storageRoot(), "game").mkdirs();
        // Known content, so the shared copy can be compared with it.
        Files.write(new File(Start.storageRoot(), "game/game.js").toPath(), "// game".getBytes());
    }

    private MainActivity main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The shared file's Uri in a share chooser. */
    private static Uri stream(Intent chooser) {
        // Fails the test unless this is a chooser around an ACTION_SEND; the Uri returned is that
        // inner intent's EXTRA_STREAM.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void gameScreenLoadsTheStartPageWithThePlugin() {
        MainActivity main = main(new Intent());
        // The start page is the bundled asset index.html, and the plugin manager holds a
        // XuanwuTool under that name.
        assertEquals("file:///android_asset/www/index.html", shadowOf(Start.webView(main)).getLastLoadedUrl());
        assertTrue(((CordovaWebViewEngine.EngineView) Start.webView(main)).getCordovaWebView().getPluginManager().getPlugin("XuanwuTool") instanceof XuanwuTool);
        assertFalse(shadowOf(main).isTaskMovedToBack());

        // With the cdvStartInBackground extra, the task moves to the back right after start.
        assertTrue(shadowOf(main(new Intent().putExtra("cdvStartInBackground", true))).isTaskMovedToBack());
    }

    @Test
    public void readyImportsTheExtensionOnce() {
        MainActivity main = main(new Intent().putExtra("extensionImport", "myext"));
        // ready, once the looper idles, makes the page import the extension named in the
        // extensionImport extra through a javascript: URL.
        Start.exec(main, "ready");
        Start.idle();
        assertEquals("javascript:window.xwTool.importExtension(\"myext\")", shadowOf(Start.webView(main)).getLastLoadedUrl());

        // After the first ready, the next ready runs the runnable set with setReadyRunnable, and
        // runs it once.
        AtomicInteger runs = new AtomicInteger();
        XuanwuTool.setReadyRunnable(runs::incrementAndGet);
        Start.exec(main, "ready");
        assertEquals(1, runs.get());
    }

    @Test
    public void shareFileSharesACopyThroughTheFileProvider() throws Exception {
        MainActivity main = main(new Intent());
        // The path is relative to the storage root; the file is copied to share/game.js in the
        // cache, offered under the FileProvider's share path, and the activity then finishes.
        Start.exec(main, "shareFile", "game/game.js");

        assertEquals(Uri.parse("content://com.cyterix.xuanwu.fileprovider/share/game.js"), stream(Start.nextStarted()));
        assertEquals("// game", new String(Files.readAllBytes(new File(main.getCacheDir(), "share/game.js").toPath())));
        assertTrue(main.isFinishing());
    }

    @Test
    public void shareFileRefusesWhatItCannotShare() throws Exception {
        MainActivity main = main(new Intent());
        // A path leaving the root, a missing file and a folder each end in the same failure toast.
        for (String path : new String[]{"../outside.txt", "missing.js", "game"}) {
            Start.exec(main, "shareFile", path);
            Start.idle();
            assertEquals(path, "分享失败", ShadowToast.getTextOfLatestToast());
        }
        // Gives late work from the three calls time to post before checking that nothing started
        // and the screen stayed open.
        Thread.sleep(200);
        Start.idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void zipAndShareDirWithAnEmptyPathZipsTheWholeRoot() throws Exception {
        // An empty path means the storage root itself, which the started intent carries as its
        // path extra.
        Start.exec(main(new Intent()), "zipAndShareDir", "");
        Intent zip = Start.nextStarted();
        assertEquals(Start.storageRoot().getPath(), zip.getStringExtra("path"));
        ZipAndShareActivity share = Robolectric.buildActivity(ZipAndShareActivity.class, zip).setup().get();

        // The zip takes the root folder's name plus .zip and lands in share/ in the cache.
        String name = Start.storageRoot().getName() + ".zip";
        assertEquals(Uri.parse("content://com.cyterix.xuanwu.fileprovider/share/" + name), stream(Start.nextStarted()));
        assertTrue(new ZipFile(new File(share.getCacheDir(), "share/" + name)).getFileHeader("game/game.js") != null);
        assertTrue(share.isFinishing());
    }

    @Test
    public void zipAndShareDirRefusesOutsideTheRootAndShowsAMissingFolder() throws Exception {
        MainActivity main = main(new Intent());
        // Refused with a toast before any activity starts.
        Start.exec(main, "zipAndShareDir", "../outside");
        Start.idle();
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A file rather than a folder still starts ZipAndShareActivity; that screen then reports
        // the failure in its messages and stays open.
        Start.exec(main, "zipAndShareDir", "game/game.js");
        ZipAndShareActivity share = Robolectric.buildActivity(ZipAndShareActivity.class, Start.nextStarted()).setup().get();
        TextView messages = share.findViewById(R.id.messages);
        assertTrue(Start.waitFor(() -> messages.getText().toString().startsWith("导出失败文件不存在")));
        assertFalse(share.isFinishing());
    }
}
