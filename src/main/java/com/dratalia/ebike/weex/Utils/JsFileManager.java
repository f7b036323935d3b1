package com.dratalia.ebike.weex.Utils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.dratalia.ebike.Utils.HttpDownloader;
import com.dratalia.ebike.weex.stats.JsFileEvents;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JsFileManager {
    // === 单例定义 ===
    private static JsFileManager instance;

    private JsFileManager() {
    }

    /**
     * Creates the single instance lazily under the class lock; its table stays unset until init
     * runs.
     */
    public static JsFileManager getInstance() {
        if (instance == null) {
            synchronized (JsFileManager.class) {
                if (instance == null) {
                    instance = new JsFileManager();
                }
            }
        }
        return instance;
    }

    // ===== js文件列表管理 =====
    // 当前的js文件列表， 首次从assets和文件目录加载，之后由下载的新文件合并更新
    private HashMap<String, HashMap<String, String>> jsFileMap;

    // 扫描文件名列表，整理各jsFile信息（不删除被替换的旧文件）
    private HashMap<String, HashMap<String, String>> scanJsFileNames(String[] fileNameList, String filePathPrefix) {
        // Used for assets and for single downloaded files, where nothing may be deleted.
        return scanJsFiles(fileNameList, filePathPrefix, false);
    }

    // 扫描jsFile文件夹，读取并整理目录下js文件信息
    private HashMap<String, HashMap<String, String>> scanJsFiles(String[] fileNameList, String filePathPrefix, boolean clearOldFiles) {
        // Group 1 is the name and group 2 the digits. For "dir/XC_a_b_12.js" the lazy group 1
        // still stretches to "a_b" because only digits may come right before ".js", so the name is
        // a_b and the version is 12.
        String rexp = "^.*?\\/?XC_(.*?)_(\\d*)\\.js$";
        Pattern pattern = Pattern.compile(rexp);

        HashMap<String, HashMap<String, String>> localJsFiles = new HashMap<>();
        if (fileNameList == null) {
            return localJsFiles;
        }

        for (String xcFileName : fileNameList) {
            Matcher jsFileMatcher = pattern.matcher(xcFileName);
            // Names that do not fit the pattern, such as README.txt, are skipped and their files
            // are left alone.
            if (!jsFileMatcher.find() || jsFileMatcher.groupCount() != 2) {
                continue;
            }

            // 完整文件路径
            String xcFilePath = filePathPrefix + xcFileName;

            // js文件名称
            String jsName = jsFileMatcher.group(1);
            // js文件版本号
            String version = jsFileMatcher.group(2);

            // js文件信息
            HashMap<String, String> fileInfo = new HashMap<>();
            fileInfo.put("version", version);
            fileInfo.put("filePath", xcFilePath);

            // When a name repeats within one listing, a lower version is dropped, and its own file
            // is deleted when clearing. Otherwise the earlier entry's file is deleted and the
            // newcomer replaces it. Example: XC_home_5.js followed by XC_home_7.js keeps 7 and
            // deletes the path of 5; with equal versions the later file name is kept.
            if (localJsFiles.keySet().contains(jsName)) {
                HashMap<String, String> existingInfo = localJsFiles.get(jsName);
                if (Long.parseLong(version) < Long.parseLong(existingInfo.get("version"))) {
                    if (clearOldFiles)
                        deleteJsFile(xcFilePath);
                    continue;
                }
                else if (clearOldFiles) {
                    String filePath = existingInfo.get("filePath");
                    deleteJsFile(filePath);
                }
            }
            localJsFiles.put(jsName, fileInfo);
        }
        return localJsFiles;

    }

    // 合并js文件信息（新版本依赖选用新的文件）
    private void mergeJsFiles(HashMap<String, HashMap<String, String>> candidateJsFileList) {
        // Requires jsFileMap to exist, so it may only run after loadJsFiles. A candidate replaces
        // the current entry only with a strictly higher version, so on a tie the entry merged
        // first stays. Because loadJsFiles merges assets first, an asset and a local file both at
        // version 9 keep the asset path.
        for (String key: candidateJsFileList.keySet()) {
            if (!jsFileMap.containsKey(key)) {
                jsFileMap.put(key, candidateJsFileList.get(key));
            } else {
                HashMap<String, String> info = jsFileMap.get(key);
                Long currVersion = Long.parseLong(info.get("version"));

                HashMap<String, String> candidateInfo = candidateJsFileList.get(key);
                Long candidateVersion = Long.parseLong(candidateInfo.get("version"));
                if (candidateVersion > currVersion)
                    jsFileMap.put(key, candidateJsFileList.get(key));
            }
        }
    }


    // 从assets和文件目录加载jsFile
    private void loadJsFiles(Context context) {

        // Existing entries are kept, so a second init merges into the table rather than replacing
        // it.
        if (jsFileMap == null) jsFileMap = new HashMap<>();

        String[] xcFileLists = null;
        try {
            // An IOException here skips the files-folder scan and both merges, which leaves the
            // table empty.
            xcFileLists = context.getAssets().list("jsFile");
            HashMap<String, HashMap<String, String>> assetJsFiles = scanJsFileNames(xcFileLists, "assets/jsFile/");

            File dir = new File(context.getFilesDir().getPath() + "/jsFile");
            xcFileLists = dir.list();
            // Only this scan passes clearOldFiles, so older duplicate versions are deleted from
            // the files folder at startup; asset files are never deleted.
            HashMap<String, HashMap<String, String>> localJsFiles = scanJsFiles(xcFileLists, context.getFilesDir().getPath() + "/jsFile/",true);
            Log.d("JSFile", localJsFiles.toString());
            Log.d("JSFile assets", assetJsFiles.toString());

            // 将assets中的依赖添加到jsFileMap中
            mergeJsFiles(assetJsFiles);

            // 合并本地文件夹中的依赖信息，较新版本覆盖
            mergeJsFiles(localJsFiles);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 保证输入路径存在
    private void ensureDirectory(String dirPath) {
        try {
            File dir = new File(dirPath);
            // mkdir returns false when the path already exists or cannot be made; createNewFile
            // then makes an empty file only if nothing exists at that path.
            if (!dir.mkdir())
                dir.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 删除文件
    private boolean deleteJsFile(String filePath) {
        boolean success = false;
        File fileToDel = new File(filePath);
        if (fileToDel.isFile()) {
            fileToDel.delete();
        }
        // Success means the path no longer exists. A path that never existed is therefore reported
        // as a successful delete, while a directory is left in place and reported as a failure.
        success = !fileToDel.exists();

        // 上报结果
        if (success)
            JsFileEvents.reportEvent(JsFileEvents.JsFileEvent.XC_JSFile_Success_Delete, fileNameOf(filePath));
        else
            JsFileEvents.reportEventWithDetail(JsFileEvents.JsFileEvent.XC_JSFile_Fail_Delete, fileNameOf(filePath), "not found");

        return success;
    }

    // 从文件路径中获取文件名
    private String fileNameOf(String url) {
        // With no slash, lastIndexOf gives -1 and the whole string is returned; "a/b/XC_x_3.js"
        // gives "XC_x_3.js".
        return url.substring(url.lastIndexOf("/") + 1);
    }

    // 外部接口，获取指定名称的JsFile的可用url
    public String getJsFileUrl(String jsName) {
        if (jsFileMap.keySet().contains(jsName)) {
            HashMap<String, String> info = jsFileMap.get(jsName);
            return "file://" + info.get("filePath");
        }
        else
            return null;
    }

    // 检查assets中各js文件的远程版本，有新版本时自动下载
    public void checkAllUpdates(Application app) {
        // Stays empty if listing fails, and then no checks are made.
        String[] xcFileList = new String[0];
        try {
            xcFileList = app.getAssets().list("jsFile");
        } catch (IOException e) {
            e.printStackTrace();
        }

        HashMap<String, HashMap<String, String>> jsFiles = scanJsFileNames(xcFileList, "assets/jsFile/");
        // Only names bundled in assets are checked. Each check runs asynchronously, and its
        // callback starts a download when the server reports a newer timestamp.
        for (String jsName: jsFiles.keySet()) {
            Log.d("update : ", jsName + " info: " + jsFiles.get(jsName).toString());

            checkRemoteVersion(jsName, new UpdateCallback() {
                @Override
                public void onResult(boolean hasNewVersion, String url) {
                    if (hasNewVersion) {
                        downloadJsFile(url, app);
                    }
                }
            });
        }
    }

    public void init(Context c){
        // Loads into the singleton. Call it once before getJsFileUrl or any update check, since
        // all of them read jsFileMap.
        instance.loadJsFiles(c);
    }

    public void downloadJsFile(String url, Context c) {
        // 确保文件夹存在
        String destDirPath = c.getFilesDir().getAbsolutePath() + "/jsFile";
        // The saved name is the last segment of the URL, so only URLs ending in an
        // XC_<name>_<digits>.js name can later be merged.
        String fileName = fileNameOf(url);

        ensureDirectory(destDirPath);

        // 上报开始下载
        JsFileEvents.reportEvent(JsFileEvents.JsFileEvent.XC_JSFile_Start_DownLoad, fileName);

        // The old file is not removed here; it is deleted at the next init, when the files-folder
        // scan finds the newer version.
        HttpDownloader.download(url, destDirPath + "/" + fileName, new HttpDownloader.DownloadCallback() {
            @Override
            public void onResult(Boolean success, IOException e) {
                if (success) {
                    // 上报下载成功
                    JsFileEvents.reportEvent(JsFileEvents.JsFileEvent.XC_JSFile_Success_DownLoad, fileName);

                    // 新的js文件加入js列表
                    String[] xcFileList = new String[1];
                    xcFileList[0] = fileName;
                    // Rescans just the saved name, so the new version enters the table only if the
                    // name parses and the version is higher than the current entry's.
                    HashMap<String, HashMap<String, String>> candidateJsFileList = scanJsFileNames(xcFileList, destDirPath + "/");
                    mergeJsFiles(candidateJsFileList);

                }
                else {
                    // 上报下载失败
                    JsFileEvents.reportEventWithDetail(JsFileEvents.JsFileEvent.XC_JSFile_Fail_DownLoad, fileName, e.toString());
                }
            }
        });
    }

    // 远程检查版本，异步执行
    public void checkRemoteVersion(String jsName, UpdateCallback uc) {
        // 服务器地址可由系统属性 ebike.jsFilesUrl 指定
        HttpDownloader.getAsync(System.getProperty("ebike.jsFilesUrl", "https://api.jsfiles.example") + "/v1/jsFiles/" + jsName, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is reported as no update.
                uc.onResult(false, null);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    int responseCode = response.code();
                    // Expects a JSON body like {"code":0,"jsFile":{"timeStamp":120,"url":...}}. A
                    // non-200 status or a non-zero code ends the check without calling the
                    // callback.
                    String body = response.body().string();
                    if(responseCode == 200){
                        JSONObject rData = new JSONObject(body);
                        int errCode = rData.getInt("code");
                        if(errCode == 0) {
                            JSONObject jsFile = rData.getJSONObject("jsFile");
                            Long remoteTimeStamp = jsFile.getLong("timeStamp");

                            if (uc != null) {
                                // 服务器版本更新
                                HashMap<String, String> info = jsFileMap.get(jsName);
                                if (info != null) {
                                    // The local version is the digit part of the file name and is
                                    // compared directly with the remote timeStamp. With local
                                    // XC_home_100.js, a remote 120 reports true with the remote
                                    // url, and a remote 100 or less reports false.
                                    Long localTimeStamp = Long.parseLong(info.get("version"));
                                    if (localTimeStamp >= remoteTimeStamp){
                                        uc.onResult(false, null);
                                    }
                                    else {
                                        // 上报需要更新JsFile
                                        String url = jsFile.getString("url");
                                        JsFileEvents.reportEventWithDetail(JsFileEvents.JsFileEvent.XC_JSFile_NeedUpdate, fileNameOf(url), fileNameOf(info.get("filePath")));
                                        uc.onResult(true, url);
                                    }
                                } else {
                                    // A name missing from the table always counts as needing an
                                    // update.
                                    String url = jsFile.getString("url");
                                    // 上报需要更新JsFile
                                    JsFileEvents.reportEventWithDetail(JsFileEvents.JsFileEvent.XC_JSFile_NeedUpdate, fileNameOf(url), "no pre");
                                    uc.onResult(true, url);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A missing key or a malformed body reports no update.
                    if (uc != null) {
                        uc.onResult(false, null);
                    }
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Receives the check result; url is null whenever hasNewVersion is false.
     */
    public interface UpdateCallback{
        void onResult(boolean hasNewVersion, String url);
    }
}
