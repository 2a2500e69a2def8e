/*
 * Keeps a local file cache of game resources that JS drives over the "sendToNative_Update"
 * interface. Each message is dispatched on its "key" field, and replies go back on
 * "sendToJS_Update" with the same key and url. Cached files sit under rootPath in directories
 * mirroring the resource URL. Every path is checked with isInsideRoot before anything is written.
 * initUrl must run first because all handlers read the static host, rootPath and nativeAndroid it
 * sets.
 */
package com.torvalor.weiyou;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProxy {
    static EgretNativeAndroid nativeAndroid;
    /**
     * Base URL that each resource key is appended to when downloading.
     */
    static  String host;
    /**
     * Cache root, built as preloadPath plus the directory form of host, so different hosts get
     * separate trees.
     */
    static String rootPath;
    static String preloadPath;

    public static void initUrl(String url,String localPath,EgretNativeAndroid egretNativeAndroid) {
        host = url;
        preloadPath = localPath;
        rootPath = preloadPath+getFileDirByUrl(url);
        nativeAndroid = egretNativeAndroid;
        File dir = new File(rootPath);
        if (!dir.exists()) {// 判断文件目录是否存在
            dir.mkdirs();
        }

        setExternalInterfaces();
        System.out.println("初始化 updateproxy");

    }

    /**
     * Messages with an unknown key are ignored. Malformed JSON or a missing "key" is only printed.
     */
    private static void setExternalInterfaces() {
        System.out.println("updateproxy bind");
        nativeAndroid.setExternalInterface("sendToNative_Update", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    JSONObject msg = new JSONObject(message);
                    String key = msg.getString("key");
                    switch (key) {
                        case "fileExits":
                            excuteFileExits(msg);
                            break;
                        case "preload":
                            excutePreload(msg);
                            break;
                        case "saveLocalMd5":
                            excuteSaveLocalMd5(msg);
                            break;
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    //更新记录表
    private static void excuteSaveLocalMd5(JSONObject msg) {
        // Writes the "data" object as JSON text to the file named by url under rootPath, then
        // replies with key "saveLocalMd5". FileWriter without the append flag replaces any earlier
        // content.
        try {
            String url = msg.getString("url");
            String data = msg.getJSONObject("data").toString();
            String localPath = rootPath+getFileDirByUrl(url);
            File localDir = new File(localPath);
            String fileName = getFileNameByResKey(url);
            File file = new File(localPath+fileName);
            // The containment check runs before mkdirs, so a rejected url creates no directories.
            if (!isInsideRoot(file)) {
                System.out.println("invalid path:"+url);
                return;
            }
            if(!localDir.exists())
                localDir.mkdirs();
            System.out.println("targetFile:"+file.exists());
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(data);
            }

            // 通知 web 更新成功
            JSONObject respond = new JSONObject();
            respond.put("key","saveLocalMd5");
            respond.put("url",url);
            sendToJs(respond);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Replies with key "fileExits" and a boolean "exits" telling whether the mapped cache file is
     * present. Nothing is sent when the path falls outside the root.
     */
    private static void excuteFileExits(JSONObject msg) throws JSONException {
        String url = msg.getString("url");
        File file = new File(rootPath+getFileDirByUrl(url)+getFileNameByResKey(url));
        if (!isInsideRoot(file)) {
            System.out.println("invalid path:"+url);
            return;
        }
        JSONObject respond = new JSONObject();
        respond.put("key","fileExits");
        respond.put("url",url);
        respond.put("exits",file.exists());
        sendToJs(respond);
    }

    /**
     * Only starts the download. The reply is sent later from the download thread.
     */
    private static void excutePreload(JSONObject msg) throws JSONException {
        String url = msg.getString("url");
        System.out.println("缓存写入"+url);
        downLoadRes(url);
    }

    /**
     * Each call downloads host + resKey on its own new thread, so several downloads can run at
     * once and replies reach JS from those threads.
     */
    public static void downLoadRes(String resKey) {
        Runnable runnable = new Runnable() {
            public void run() {
                String urlPath = host+resKey;
                String localPath = rootPath+getFileDirByUrl(resKey);
                File dir = new File(localPath);
                System.out.println(localPath);
                String fileName = getFileNameByResKey(resKey);
                File targetFile = new File(localPath+fileName);
                if (!isInsideRoot(targetFile)) {
                    System.out.println("invalid path:"+resKey);
                    return;
                }
                if (!dir.exists()) {// 判断文件目录是否存在
                    dir.mkdirs();
                }

                // The output stream below opens in append mode, so an old copy is removed first;
                // otherwise the new bytes would be added after it.
                if(targetFile.exists()) {
                    System.out.println("文件存在 删除");
                    targetFile.delete();
                }
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(urlPath);
                    connection = (HttpURLConnection) url.openConnection();
                    int status = connection.getResponseCode();
                    // Only status 200 writes the body. Any other status becomes an IOException, so
                    // it takes the same cleanup and failure-reply path as a broken transfer.
                    if(status == 200) {
                        try (InputStream inputStream = connection.getInputStream();
                             FileOutputStream fos = new FileOutputStream(targetFile, true)) {
                            byte[] b = new byte[1024*4];
                            int len;
                            while ((len = inputStream.read(b)) != -1) {
                                fos.write(b, 0, len);
                            }
                        }
                    } else {
                        throw new IOException("HTTP "+status);
                    }

                    // 通知 web 下载结束
                    JSONObject respond = new JSONObject();
                    respond.put("key","preload");
                    respond.put("url",resKey);
                    sendToJs(respond);

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // 下载失败: 删掉残缺文件并通知 web
                    targetFile.delete();
                    sendPreloadFailed(resKey, e.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The connection is released on every outcome, including early exceptions.
                    if (connection != null) connection.disconnect();
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Failures reuse key "preload" and add an "error" field; success replies carry no such field.
     */
    private static void sendPreloadFailed(String resKey, String error) {
        try {
            JSONObject respond = new JSONObject();
            respond.put("key","preload");
            respond.put("url",resKey);
            respond.put("error",error);
            sendToJs(respond);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the last "/" segment. Because split drops trailing empty strings, "a/b/" yields "b",
     * and a key without "/" is returned whole.
     */
    private static String getFileNameByResKey(String resKey) {
        String[] pathArray =  resKey.split("/");
        return pathArray[pathArray.length-1];
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
     * Any IOException counts as outside.
     */
    private static boolean isInsideRoot(File file) {
        try {
            String base = new File(rootPath).getCanonicalPath();
            String target = file.getCanonicalPath();
            // The separator is appended so that a sibling such as "/cache/rootX/f" does not match
            // base "/cache/root". The root directory itself also fails the test.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void sendToJs(JSONObject message) {
        nativeAndroid.callExternalInterface("sendToJS_Update",message.toString());
    }


    public static String getFileDirByUrl(String url) {
        return  url.substring(0,url.lastIndexOf('/')+1).replaceFirst("://","/").replace(":","#0A");
    }


    /**
     * Creates root plus the directory form of url if it is missing, logs which case applied, then
     * starts writeFile.
     */
    public static void testDir(String root,String url) {
        String localPath = root+getFileDirByUrl(url);
        System.out.println(localPath);
        File dir = new File(localPath);
        if (!dir.exists()) {// 判断文件目录是否存在
            dir.mkdirs();
            System.out.println("新建"+localPath);
        } else {
            System.out.println("已存在 ："+localPath);
        }
        writeFile();

    }

    private static void writeFile() {
        Runnable runnable = new Runnable() {
            public void run() {
                String dirPath ="/sdcard/egretGame/"+getFileDirByUrl("https://cdn.game.example/index_native.html?sys=android&hitalkBag=1");
                String filePath = dirPath+"updatetest.txt";

                System.out.println("文件路径"+filePath);
                File file = new File(filePath);
                try (FileInputStream fis = new FileInputStream(file)) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(runnable).start();
    }
}
