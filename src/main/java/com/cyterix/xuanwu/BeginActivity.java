/*
 * Prepares the game files on external storage and then hands off to MainActivity, optionally
 * importing an archive the app was opened with. Storage permissions are requested only below API
 * 30, and afterHasPermissions then picks one of three paths. If the stored "version" is behind
 * VERSION or game/game.js is missing, the bundled noname.zip is extracted. If the stored
 * "toolVersion" is behind XW_TOOL_VERSION, the bundled xwtool.zip is imported as an extension.
 * Otherwise an ACTION_VIEW archive (zip, or 7z repacked as zip) is classified as an extension or a
 * full package and extracted. Slow work runs on background threads, and all progress goes through
 * updateText, which posts to the UI thread.
 */
package com.cyterix.xuanwu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class BeginActivity extends Activity {

    /**
     * Compared with the "version" entry in the "nonamexuanwu" preferences; raising it makes
     * checkNonameFiles return false on the next launch, so the bundled package is extracted again.
     */
    private static final long VERSION = 5;
    /**
     * Compared with the stored "toolVersion"; raising it makes checkXwTool fail, so the bundled
     * xwtool.zip is imported again on the next launch.
     */
    private static final long XW_TOOL_VERSION = 8;

    /**
     * Assigned in afterHasPermissions; every updateText call in this class is made after that
     * assignment, because all work starts from afterHasPermissions.
     */
    TextView messageTextView;
    /**
     * Starts true and is cleared only when a result for request 999 contains a denial; it only
     * adds a warning line to the message view.
     */
    private boolean hasPermissions;

    public BeginActivity(){
        this.hasPermissions = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_begin);

        // From API 30 on, no runtime storage request is made and setup starts at once; below that,
        // the two storage permissions are checked first.
        if (Build.VERSION.SDK_INT < 30){
            // 申请权限，包括读写内存权限，读取媒体数据权限等。
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED && this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                afterHasPermissions();
            } else {
                // Request code 999 is matched in onRequestPermissionsResult, which then continues
                // with afterHasPermissions, so setup waits for the user's answer.
                this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 999);
            }
        } else {
            afterHasPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A toast is shown for each denied permission, so two denials give two toasts; the flag
        // only adds a warning.
        if (requestCode == 999){
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED){
                    hasPermissions = false;
                    Toast.makeText(this, "部分权限未申请。", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Setup goes on whether or not the permissions were granted, and whatever the request
        // code.
        afterHasPermissions();
    }

    /**
     * Checks run in a fixed order: the package must be current before the tool version is checked,
     * and only when both pass is the launching intent looked at.
     */
    private void afterHasPermissions(){
        messageTextView = findViewById(R.id.messages);

        if (!hasPermissions){
            updateText("部分存储权限未申请，可能存在兼容性问题，请注意。");
        }

        if (this.checkNonameFiles()){
            if (this.checkXwTool()){
                Intent intent = new Intent(this, MainActivity.class);
                // An ACTION_VIEW launch with data keeps this activity open to show import
                // progress. A launch that first needs the bundled package or tool set up does not
                // use the intent's data in this pass.
                if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)){
                    loadUri(getIntent().getData());
                } else {
                    startActivity(intent);
                    finish();
                }
            } else{
                // The asset is copied to a file named xwtool.zip, and importExtension is called
                // directly on the UI thread with isXwTool true, so toolVersion is stored only
                // after the import finishes.
                File xwTool = Utils.assetToFile("zipresource/xwtool.zip", this, "xwtool.zip");
                try {
                    if (xwTool == null){
                        throw new Exception("XWTOOL不存在。");
                    }
                    importExtension(xwTool, true);
                } catch (Exception e){
                    updateText("文件解压出现异常。请联系@示例作者 报告。\n" + e.getMessage());
                }
            }
        }
        else {
            unzipFiles();
        }
    }

    /**
     * Turns a 7z stream into a zip that the zip4j-based code after it can read. The stream is
     * saved as currentLoadFile.7z and unpacked into a wiped cache2 folder, then each top-level
     * item is added to a new zip named fileName in the cache dir. The returned File points at that
     * zip's path.
     */
    private File sevenZToZip(InputStream in, String fileName) throws Exception {
        File cacheZip = new File(getCacheDir(), fileName);
        if (cacheZip.exists()){
            // An earlier zip at this path is removed so zip4j builds a fresh archive instead of
            // adding to the previous import's entries.
            cacheZip.delete(); //清空前置文件。
        }
        ZipFile zipFile = new ZipFile(cacheZip);
        zipFile.setCharset(Charset.forName("UTF-8"));

        File file7z = new File(getCacheDir(), "currentLoadFile.7z"); // 固定导入文件名
        Utils.inputStreamToFile(in, file7z);

        File cache2 = new File(getCacheDir(), "cache2");
        // Leftovers from an earlier 7z import are removed so only this archive's content is
        // repacked.
        clearDeleteDir(cache2);
        cache2.mkdirs();

        updateText("解压7Z文件");
        unCompress7z(file7z, cache2);
        updateText("解析完毕");

        File[] files = cache2.listFiles();

        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionLevel(CompressionLevel.NORMAL);

        updateText("处理7Z文件");
        // Only cache2's direct children are listed. addFolder brings in each folder's contents, so
        // the zip keeps the 7z layout with cache2 as its root.
        for (File file : files) {
            if (file.isDirectory()) {
                zipFile.addFolder(file,parameters);
            } else {
                zipFile.addFile(file,parameters);
            }
            updateText("添加目录" + file.getAbsolutePath());
        }
        updateText("处理7z完毕");
        return new File(getCacheDir(), fileName);
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. A missing path does
     * nothing.
     */
    private void clearDeleteDir(File dir){
        if (!dir.exists()){
            return;
        }
        if (dir.isFile()){
            dir.delete();
        } else {
            for (File file : dir.listFiles()) {
                clearDeleteDir(file);
            }
            dir.delete();
        }
    }

    /**
     * Copies the chosen document into the cache and classifies it on a new thread, keeping file IO
     * off the UI thread. Recognized archives go to importExtension or importPackage; any other
     * file is kept in the importFile folder.
     */
    private void loadUri(Uri uri){
        updateText("尝试导入压缩文件，请等待。");

        Thread thread = new Thread(){
            @Override
            public void run() {
                updateText("正在加载文件......");
                try {

                    InputStream in = getContentResolver().openInputStream(uri);
                    //先读取压缩包，
                    File targetFile;

                    // The format is chosen from the URI path's suffix, not from the content. A
                    // content URI whose path does not end in ".7z" takes the zip route.
                    if (uri.getPath().endsWith(".7z")){ //先转封装一次。
                        updateText("识别为7z文件，正在进行处理，请稍候");
                        targetFile = sevenZToZip(in, "currentLoadFile.zip");
                    } else {
                        targetFile = new File(getCacheDir(), "currentLoadFile.zip"); // 固定导入文件名
                        Utils.inputStreamToFile(in, targetFile);
                    }

                    // The charset is worked out and set before the headers are read, so the names
                    // compared below decode the same way they will when extracted.
                    String encoding = getEncoding(targetFile.getPath());
                    ZipFile zipFile =  new ZipFile(targetFile);
                    zipFile.setCharset(Charset.forName(encoding));

                    // The first matching header wins. A root-level "extension.js" marks an
                    // extension. A name ending in "/game.js", such as "noname/game.js", marks a
                    // full package; a bare "game.js" at the root matches neither.
                    for (FileHeader fileHeader : zipFile.getFileHeaders()){
                        if (fileHeader.getFileName().equals("extension.js")){
                            updateText("此压缩包被识别为扩展包。");
                            importExtension(targetFile, false);
                            return;
                        } else if (fileHeader.getFileName().endsWith("/game.js")){
                            updateText("此压缩包被识别为无名杀安装包。");
                            importPackage(targetFile);
                            return;
                        }
                    }
                    //无法识别，导入到最近导入目录下。
                    updateText("无法识别的文件，你导入的不是完整包或者扩展。如果是素材包，你可以将其整合进离线包里压缩成zip文件再导入。");

                    // An unrecognized archive is kept in importFile, beside the external files
                    // dir, under a name from generateRecentlyImportName.
                    Utils.copyFile(targetFile, new File(new File(getExternalFilesDir(null).getParentFile(), "importFile"), generateRecentlyImportName() ));
                } catch (Exception e){
                    updateText("文件解压出现异常。请联系@示例作者 报告。\n" + e.getMessage());
                }
            }
        };
        thread.start();

    }

    /**
     * Uses whole seconds, so currentTimeMillis 12345678 gives "最近导入12345.zip"; two imports within
     * the same second get the same name.
     */
    private String generateRecentlyImportName(){
        String name = "最近导入" + System.currentTimeMillis() / 1000;
        return name + ".zip";
    }


    /**
     * Streams every entry of the 7z into outputDir. Directories are created, and each file's
     * parent folder is created before its bytes are copied in 2048-byte chunks; sevenZFile.read
     * reads from the current entry. Every path goes through resolveEntryFile, and the archive is
     * closed in finally.
     */
    public void unCompress7z(File file, File outputDir) throws IOException {
        if (file == null || !file.exists()){
            throw new RuntimeException("Invalid outputDir:" + outputDir);
        }
        if (outputDir == null || !outputDir.exists()||!outputDir.isDirectory()){
            outputDir.mkdirs();
        }

        SevenZFile sevenZFile = new SevenZFile(file);
        SevenZArchiveEntry entry = null;
        try {
            while((entry = sevenZFile.getNextEntry())!=null){
                String entryName = entry.getName();
                if(entry.isDirectory()){
                    resolveEntryFile(outputDir, entryName).mkdirs();
                    continue;
                }else{
                    OutputStream out = null;
                    try{
                        // An entry with no separator gives an empty dir string, which
                        // resolveEntryFile maps to outputDir itself; that passes its equality
                        // check.
                        int separatorIndex = entryName.lastIndexOf(File.separator);
                        String dir = (separatorIndex == -1) ? "" : entryName.substring(0, separatorIndex);
                        File pathFile = resolveEntryFile(outputDir, dir);
                        updateText("处理路径：" + pathFile.getAbsolutePath());
                        if(!pathFile.exists() || !pathFile.isDirectory()){
                            pathFile.mkdirs();
                        }
                        File realFile = resolveEntryFile(outputDir,
                                entryName);
                        out = new FileOutputStream(realFile);
                        int len = -1;
                        byte[] buf = new byte[2048];
                        while((len=sevenZFile.read(buf))!=-1){
                            out.write(buf, 0, len);
                        }
                        out.flush();
                        out.close();
                    }catch(Exception e){
                        e.printStackTrace();
                        throw e;
                    }finally{
                        if(out!=null){
                            out.flush();
                            out.close();
                        }
                    }
                }

            }
        } finally {
            sevenZFile.close();
        }
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved before the check. With outputDir
     * /x/cache2, "../a" resolves to /x/a and is rejected. Adding the separator also rejects a
     * sibling such as /x/cache2b, which shares the text prefix.
     */
    private static File resolveEntryFile(File outputDir, String entryName) throws IOException {
        File target = new File(outputDir, entryName);
        String base = outputDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(base + File.separator)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    /**
     * Looks for a root "extension.js" entry and copies it to a random cache file to read the
     * extension name. The whole archive is then unpacked into that extension's folder. If the name
     * cannot be parsed, the user is asked to type it, and unpacking runs after that.
     */
    private void importExtension7z(File file) throws Exception {
        SevenZFile sevenZFile = new SevenZFile(file);

        SevenZArchiveEntry entry = null;
        while((entry = sevenZFile.getNextEntry())!=null){
            String entryName = entry.getName();
            if (entryName.equals("extension.js")){
                File cacheRoot = getCacheDir();
                // A random 10-character name keeps this copy apart from files left by earlier
                // imports.
                File cacheFile = new File(cacheRoot, Utils.getRandomString(10));
                FileOutputStream outputStream = new FileOutputStream(cacheFile);

                int count;
                byte[] buffer = new byte[1024];

                while ((count = sevenZFile.read(buffer)) != -1){
                    outputStream.write(buffer, 0, count);
                }

                outputStream.flush();
                outputStream.close();

                try {
                    final String extensionName = getExtensionName(cacheFile);
                    updateText("扩展名解析为：" + extensionName);
                    updateText("正在解压到对应扩展文件夹。请耐心等待。");
                    File extractFolder = getExtensionFile(extensionName);
                    // unCompress7z opens its own SevenZFile, so the entry loop here keeps its
                    // place in the archive.
                    unCompress7z(file, extractFolder);
                } catch (ExtensionNameException e) {
                    // This code can run on a background thread, so the dialog is built on the UI
                    // thread. The extraction that follows the user's input is moved onto another
                    // new thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final EditText editText = new EditText(BeginActivity.this);
                            AlertDialog.Builder builder = new AlertDialog.Builder(BeginActivity.this);
                            builder.setTitle("扩展名解析失败，请手动输入扩展名（纯扩展名，不包含版本号等信息）")
                                    .setView(editText)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Empty input only shows a toast, and nothing is
                                            // extracted.
                                            if (editText.getText().length() == 0){
                                                Toast.makeText(BeginActivity.this, "请输入扩展名！", Toast.LENGTH_SHORT).show();
                                            } else {
                                                final String extensionName = editText.getText().toString();

                                                Thread thread = new Thread(){
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            updateText("扩展名输入为：" + extensionName);
                                                            updateText("正在解压到对应扩展文件夹。请耐心等待。");
                                                            File extractFolder = getExtensionFile(extensionName);
                                                            unCompress7z(file, extractFolder);
                                                            updateText("解压完成！正在为你启动无名杀。");
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    afterFinishImportExtension(extensionName);
                                                                }
                                                            });
                                                        } catch (Exception e) {
                                                            updateText("解压失败！请联系@示例作者 。" + e.getMessage());
                                                        }
                                                    }
                                                };

                                                thread.start();
                                            }
                                        }
                                    }).create().show();
                        }
                    });
                }
            }

        }
    }

    /**
     * For a zip, extension.js is extracted into the cache to read the name, then the whole archive
     * goes to extension/<name>. When isXwTool is set, toolVersion is stored only after success, on
     * the UI thread. If any step throws first, toolVersion stays behind and the next launch
     * imports the tool again.
     */
    private void importExtension(File file, boolean isXwTool) throws Exception {
        updateText("正在解压扩展包...");
        // The 50 MiB threshold (52,428,800 bytes) only decides whether to show a please-wait
        // message.
        if (file.length() >= 50 * 1024 * 1024){
            updateText("这个文件比较大，请耐心等待。");
        }
        String encoding = getEncoding(file.getPath());
        ZipFile zipFile =  new ZipFile(file);
        // 7z files are recognized by file name only and handled by importExtension7z.
        if (file.getName().endsWith(".7z")){
            this.importExtension7z(file);
            return;
        }
        zipFile.setCharset(Charset.forName(encoding));
        File cacheRoot = getCacheDir();
        File cacheFile = new File(cacheRoot, Utils.getRandomString(10));
        // If the extraction created cacheFile as a directory holding the entry, the next check
        // points at the extension.js inside it.
        zipFile.extractFile("extension.js", cacheFile.getPath());
        if (cacheFile.isDirectory()){
            cacheFile = new File(cacheFile, "extension.js");
        }

        try {
            final String extensionName = getExtensionName(cacheFile);
            updateText("扩展名解析为：" + extensionName);
            updateText("正在解压到对应扩展文件夹。请耐心等待。");
            File extractFolder = getExtensionFile(extensionName);
            // Entries keep their archive paths under the extension folder, so the root
            // extension.js ends up at extension/<name>/extension.js.
            zipFile.extractAll(extractFolder.getPath());
            updateText("解压完成！正在为你启动无名杀。");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    afterFinishImportExtension(extensionName);
                    if (isXwTool){
                        SharedPreferences sharedPreferences = getSharedPreferences("nonamexuanwu", Context.MODE_PRIVATE);
                        sharedPreferences.edit().putLong("toolVersion", XW_TOOL_VERSION).apply();
                    }
                }
            });

        } catch (ExtensionNameException e) {
            // A name that cannot be parsed falls back to manual entry; failures other than
            // ExtensionNameException go to the caller.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final EditText editText = new EditText(BeginActivity.this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(BeginActivity.this);
                    builder.setTitle("扩展名解析失败，请手动输入扩展名（纯扩展名，不包含版本号等信息）")
                            .setView(editText)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (editText.getText().length() == 0){
                                        Toast.makeText(BeginActivity.this, "请输入扩展名！", Toast.LENGTH_SHORT).show();
                                    } else {
                                        String extensionName = editText.getText().toString();

                                        Thread thread = new Thread(){
                                            @Override
                                            public void run() {
                                                try {
                                                    updateText("扩展名输入为：" + extensionName);
                                                    updateText("正在解压到对应扩展文件夹。请耐心等待。");
                                                    File extractFolder = getExtensionFile(extensionName);
                                                    // Reuses the enclosing zipFile, whose charset was
                                                    // already set from getEncoding.
                                                    zipFile.extractAll(extractFolder.getPath());
                                                    updateText("解压完成！正在为你启动无名杀。");
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            afterFinishImportExtension(extensionName);
                                                            if (isXwTool){
                                                                SharedPreferences sharedPreferences = getSharedPreferences("nonamexuanwu", Context.MODE_PRIVATE);
                                                                sharedPreferences.edit().putLong("toolVersion", XW_TOOL_VERSION).apply();
                                                            }
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    updateText("解压失败！请联系@示例作者 。" + e.getMessage());
                                                }
                                            }
                                        };

                                        thread.start();
                                    }
                                }
                            }).create().show();
                }
            });
        }
    }

    /**
     * MainActivity receives the extension name in the "extensionImport" extra. finish() drops this
     * activity so Back does not return to the setup screen.
     */
    private void afterFinishImportExtension(String extensionName){
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("extensionImport", extensionName);
        startActivity(intent);
        finish();
    }

    /**
     * Extension folders sit in "extension" beside the external files dir. resolveEntryFile rejects
     * a name that escapes it, such as "../game", with an IOException.
     */
    private File getExtensionFile(String extensionName) throws IOException {
        File externalRoot = getExternalFilesDir(null).getParentFile();
        return resolveEntryFile(new File(externalRoot, "extension"), extensionName);
    }

    /**
     * Reads the file line by line and accepts two forms. The first is a game.import( line with
     * name:"…": for name:"abc", parseIndex + 6 skips the six characters of name:" and the text up
     * to the next quote gives "abc". An empty name falls through to the marker check below. The
     * second is a nonamexwapk marker with a name key.
     */
    private String getExtensionName(File file) throws Exception {
        Scanner scanner = new Scanner(file);
        while (scanner.hasNextLine()){
            String line = scanner.nextLine().trim();
            if (line.contains("game.import(")){
                int parseIndex = (line.indexOf("name:\""));
                if (parseIndex < 0){
                    continue; //找下一行。
                }
                int nameEnd = line.indexOf('"', parseIndex + 6);
                String name = line.substring(parseIndex + 6, nameEnd);
                if (name.length() != 0){
                    scanner.close();
                    return name;
                }
            }
            // Example: "nonamexwapk::name::abc::v::1::nonamexwapkend". The start skips the 13
            // characters of "nonamexwapk::", giving "name::abc::v::1", which becomes "name abc v
            // 1". Tokens are then read alternately as key and value: name=abc, v=1. An odd
            // trailing key is dropped, and a value with spaces splits.
            if (line.contains("nonamexwapk::") && line.contains("::nonamexwapkend")){
                // 解析 nonamexwapk:: 与 ::nonamexwapkend 之间以 :: 分隔的键值对
                int start = line.indexOf("nonamexwapk::") + 13;
                int end = line.indexOf("::nonamexwapkend");
                String pairs = line.substring(start, end).replaceAll("::", " ");
                Map<String, String> data = new HashMap<>();
                Scanner pairScanner = new Scanner(pairs);
                boolean expectKey = true;
                String key = "";
                while (pairScanner.hasNext()){
                    if (expectKey){
                        key = pairScanner.next();
                        expectKey = false;
                    } else{
                        String v = pairScanner.next();
                        data.put(key, v);
                        expectKey = true;
                    }
                }
                if (data.containsKey("name")){
                    scanner.close();
                    return data.get("name");
                }
            }
        }
        // Neither form was found. Callers catch this type to show the manual-name dialog instead
        // of an error message.
        scanner.close();
        throw new ExtensionNameException("解析扩展名失败。");

    }

    /**
     * Extracts the whole archive into the parent of the external files dir, so an entry
     * "game/game.js" lands where checkNonameFiles looks. The stored version preferences are not
     * changed here.
     */
    private void importPackage(File file) throws Exception {
        updateText("正在解压无名杀程序包...");
        if (file.length() >= 50 * 1024 * 1024){
            updateText("这个文件比较大，请耐心等待。");
        }
        String encoding = getEncoding(file.getPath());
        ZipFile zipFile =  new ZipFile(file);
        zipFile.setCharset(Charset.forName(encoding));

        zipFile.extractAll(getExternalFilesDir(null).getParentFile().getPath());
        updateText("文件解压完成！正在启动无名杀。");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startNoname();
            }
        });
    }

    private void startNoname(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The bundled noname.zip asset is copied as nonamepure.zip and extracted into the same root.
     * Preferences are written only in onExtractOk, so a failed extraction leaves "version" behind
     * and is retried on the next launch.
     */
    private void unzipFiles(){
        Thread thread = new Thread(){
            @Override
            public void run() {
                updateText("正在解压文件，请等待");
                File nonameFile = Utils.assetToFile("zipresource/noname.zip", BeginActivity.this, "nonamepure.zip");
                if (nonameFile == null){
                    updateText("文件解析出现异常。");
                    return;
                }
                try {
                    String encoding = getEncoding(nonameFile.getPath());
                    ZipFile zipFile =  new ZipFile(nonameFile);
                    zipFile.setCharset(Charset.forName(encoding));
                    File target = getExternalFilesDir(null).getParentFile();
                    // getExternalFilesDir can return null, and that case is reached by the
                    // exception handler below rather than by this check.
                    if (target == null){
                        updateText("找不到目标位置。");
                        return;
                    }
                    zipFile.extractAll(target.getPath());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onExtractOk();
                        }
                    });
                } catch (Exception e){
                    updateText("文件解压出现异常。请联系@示例作者 " + e.getMessage());
                }
            }
        };
        thread.start();
    }

    /**
     * Writing toolVersion together with version means checkXwTool passes on the next launch, so
     * xwtool.zip is not imported separately after a fresh extraction.
     */
    private void onExtractOk(){
        SharedPreferences sharedPreferences = getSharedPreferences("nonamexuanwu", Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong("version", VERSION).putLong("toolVersion", XW_TOOL_VERSION).apply();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Both conditions must hold. On a first run the stored default 0 is below VERSION 5, and
     * deleting game/game.js also forces extraction again.
     */
    private boolean checkNonameFiles(){
        SharedPreferences sharedPreferences = getSharedPreferences("nonamexuanwu", Context.MODE_PRIVATE);
        long version = sharedPreferences.getLong("version", 0);
        if (version < VERSION){
            return false;
        }
        File externalRoot = getExternalFilesDir(null).getParentFile();
        File gamejs = new File(externalRoot, "game/game.js");
        return gamejs.exists();
    }

    private boolean checkXwTool(){
        SharedPreferences sharedPreferences = getSharedPreferences("nonamexuanwu", Context.MODE_PRIVATE);
        // A missing entry reads as 0, which is below XW_TOOL_VERSION 8, so the tool is imported.
        long toolVersion = sharedPreferences.getLong("toolVersion", 0);
        return toolVersion >= XW_TOOL_VERSION;
    }

    /**
     * Callable from any thread, since the update is posted to the UI thread. The newest message
     * goes on top, and the text is cut to its first 4999 characters, so the oldest lines are lost
     * first.
     */
    private void updateText(String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String current = msg + "\n" + messageTextView.getText();
                if (current.length() >= 5000){
                    current = current.substring(0, 4999);
                }
                messageTextView.setText(current);
            }
        });

    }



    //-------------------------------------------------------------------------------------------
    //方法区

    private static String getEncoding(String filename) throws Exception {
        // Reads the entry names with GBK first. If any name contains the replacement character
        // U+FFFD, the bytes did not decode as GBK and UTF-8 is used instead; otherwise GBK is
        // kept. A separate ZipFile instance is opened just to read the headers.
        ZipFile zipFile = new ZipFile(filename);
        zipFile.setCharset(Charset.forName("GBK"));
        List<FileHeader> list = zipFile.getFileHeaders();
        String encoding="GBK";
        for(int i=0;i<list.size();i++){
            String name = list.get(i).getFileName();
            if(isMessyCode(name)){
                encoding = "UTF-8";
                break;
            }
        }
        return encoding;
    }

    //测试是否包含乱码
    private static boolean isMessyCode(String name){
        // U+FFFD is what a decoder puts in for byte sequences it cannot map, so finding one marks
        // the name as wrongly decoded.
        for(int i=0;i<name.length();i++){
            char c = name.charAt(i);
            if(c=='\ufffd'){//替代字符
                return true;
            }
        }
        return false;
    }

    /**
     * A separate type for name-parsing failure lets callers catch it apart from IO errors and
     * prompt the user for the name instead.
     */
    public static class ExtensionNameException extends Exception {
        public ExtensionNameException() {
        }

        public ExtensionNameException(String message) {
            super(message);
        }

        public ExtensionNameException(String message, Throwable cause) {
            super(message, cause);
        }

        public ExtensionNameException(Throwable cause) {
            super(cause);
        }

        public ExtensionNameException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }
}
