/*
 * Checks a server for a newer app build, asks the user whether to download it, fetches the package
 * with resume support and hands it to the system installer. checkUpdateInfo queries the server on
 * a worker thread and posts the answer back through mHandler, which opens a normal or forced
 * notice dialog. Accepting that dialog opens a progress dialog and starts the download thread. The
 * download thread reports progress and completion as mHandler messages, and completion triggers
 * installApk. Listener outcomes that arise on worker threads are posted to the handler's thread
 * before they are delivered.
 */
package com.welvaren.net;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welvaren.android.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries one check-and-download cycle at a time: apkUrl, apkVersion, mClientId,
 * mProgress and the dialog fields are overwritten by each new check or dialog.
 */
public class UpdateManager {

    /**
     * Static, so every instance shares the temp and install paths; the download thread sets them
     * and installApk reads them later on the handler's thread.
     */
    private static String saveFileName = "";
    private static String installFileName = "";
    private static final String savePath = "/mnt/sdcard/";

    /**
     * Base address that the version endpoint path is appended to, with no separator added.
     */
    private String mServer;

    // 提示语
    private String updateMsg = "有最新的软件包哦，亲快下载吧~";
    private String updateForceMsg = "亲，由于添加了新的功能，需要下载新的包才能使用哦~";
    // 下载安装包的网络路径
    private String apkUrl = "";
    // 安装包的版本，临时文件按它命名，以免续传到其他版本留下的部分文件上
    private String apkVersion = "";

    /**
     * Set by checkUpdateInfo and used in the download file names, so a download has to follow a
     * check.
     */
    private String mClientId;

    private Dialog noticeDialog;

    private Dialog downloadDialog;
    // 进度条
    private ProgressBar mProgress;

    private static final int DOWN_OVER = 2;

    private static final int DOWN_UPDATE = 1;

    private WelvarenVersionUpdateListener mListener;

    /**
     * Percent written by the download thread and read by mHandler when DOWN_UPDATE arrives.
     */
    private int progress;

    private Thread downLoadThread;

    /**
     * Written by the cancel buttons on the UI side and read by the download loop on its own
     * thread; volatile makes the cancel visible to that loop.
     */
    private volatile boolean interceptFlag = false;

    private Context mContext;

    /**
     * Created during construction with no Looper argument, so it binds to the constructing
     * thread's Looper; the object has to be built on a thread that has one, normally the main
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 正在下载
            case DOWN_UPDATE:
                // mProgress is the bar from the latest download dialog, which is assigned before
                // downloadApk starts the thread, so it is set by the time a DOWN_UPDATE arrives.
                mProgress.setProgress(progress);
                break;
            // 下载结束
            case DOWN_OVER:
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                }
                // Reached only after the loop reads end of stream or the temp file already has the
                // full length; a cancelled download sends no DOWN_OVER and so never installs.
                installApk();
                break;
            default:
                break;
            }
        };
    };

    public UpdateManager(Context context, WelvarenVersionUpdateListener listener, String server) {
        mContext = context;
        mListener = listener;
        mServer = server;
        DebugUtil.debug("update", "version:v0.1");
    }

    /**
     * 检查软件是否有更新版本
     */
    public void checkUpdateInfo(final String clientId) {
        mClientId = clientId;
        // With no network the error callback runs synchronously on the caller's thread and no
        // request is made.
        if (!Utility.checkNet(mContext)) {
            mListener.onNetWorkError();
        } else {
            // 网络请求在工作线程中进行，结果交回创建本对象的线程（对话框和回调都在那里执行）
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 获取当前软件版本
                    try {
                        // The installed versionName, not the numeric versionCode, is what gets
                        // compared with the server's "versionCode" field.
                        PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                        final String packageVersionCode = pi.versionName.trim();
                        DebugUtil.debug("Welvaren-UpdateManager", "clientId: " + clientId);
                        final Bundle bundle = getVersionInfoInServer(clientId);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String serverVersionCode;
                                String downloadUrl;
                                String forceUpdate;
                                if (bundle != null) {
                                    serverVersionCode = bundle.getString("versionCode").trim();
                                    downloadUrl = bundle.getString("downloadUrl").trim();
                                    forceUpdate = bundle.getString("forceUpdate").trim();
                                    apkVersion = serverVersionCode;
                                    // A server version of "0" is treated as a failed check rather
                                    // than as a very old version.
                                    if ("0".equals(serverVersionCode)) {
                                        mListener.onCheckVersionFailure();
                                    } else {
                                        DebugUtil.debug("update", "versionCompare: packageVersionCode:" + packageVersionCode + " serverVersionCode:" + serverVersionCode + " compareto:"
                                                + compareVersion(packageVersionCode, serverVersionCode));
                                        // forceUpdate "0" offers an optional update and "1" a
                                        // forced one; any other value produces no listener
                                        // callback at all.
                                        if ("0".equals(forceUpdate)) {
                                            if (serverVersionCode != null && (compareVersion(packageVersionCode, serverVersionCode) < 0)) {
                                                apkUrl = downloadUrl;
                                                showNoticeDialog(mListener);
                                            } else {
                                                mListener.onNotNewVersion();
                                            }
                                        } else if ("1".equals(forceUpdate)) {
                                            if (serverVersionCode != null && (compareVersion(packageVersionCode, serverVersionCode) < 0)) {
                                                apkUrl = downloadUrl;
                                                showForceNoticeDialog(mListener);
                                            } else {
                                                mListener.onNotNewVersion();
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    } catch (PackageManager.NameNotFoundException e) {
                        // A missing own package is only logged, so the listener hears nothing in
                        // this case.
                        e.printStackTrace();
                    } catch (final WelvarenException e) {
                        e.printStackTrace();
                        // JSON failures from getVersionInfoInServer arrive here wrapped, and the
                        // listener is told on the handler's thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onWelvarenException(e);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * 按段比较版本号：两段都是数字时按数值比较（1.2.10 比 1.2.9 新），否则按字符串比较，缺少的段记为 0
     */
    private static int compareVersion(String a, String b) {
        // Segments are split on literal dots; the result is negative when a is older, zero when
        // equal and positive when a is newer.
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            // Padding with "0" makes "2" and "2.0" equal: the second round compares "0" with "0".
            String x = i < as.length ? as[i] : "0";
            String y = i < bs.length ? bs[i] : "0";
            // BigInteger avoids overflow on long numeric segments; a mixed pair falls back to
            // string order, so "1.10" against "1.b" compares "10" with "b" and is negative because
            // '1' sorts before 'b'.
            int c = x.matches("\\d+") && y.matches("\\d+") ? new BigInteger(x).compareTo(new BigInteger(y)) : x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * 从服务器获取版本信息
     */
    private Bundle getVersionInfoInServer(String clientId) throws WelvarenException {
        Bundle result = new Bundle();

        // The request is a GET carrying client_id, and Utility.openUrl returns the response body
        // as text.
        String url = mServer + "service/version/get_info";
        WelvarenParameters postParams = new WelvarenParameters();
        postParams.add("client_id", clientId);
        DebugUtil.debug("Welvaren-UpdateManager", "begin: " + url);
        String rlt = Utility.openUrl(mContext, url, "GET", postParams, null);
        DebugUtil.debug("Welvaren-UpdateManager", "result: " + rlt);
        JSONObject rltobj;
        try {
            rltobj = new JSONObject(rlt);
            // getString throws JSONException when a key is absent, so versionCode, downloadUrl and
            // forceUpdate must all be present; a body that is not a JSON object already fails at
            // the constructor above.
            result.putString("versionCode", rltobj.getString("versionCode"));
            result.putString("downloadUrl", rltobj.getString("downloadUrl"));
            result.putString("forceUpdate", rltobj.getString("forceUpdate"));
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers therefore get either a Bundle holding all three strings or this exception.
            throw new WelvarenException(e);
        }

        return result;
    }

    /**
     * 显示强制更新应用对话框
     */
    private void showForceNoticeDialog(final WelvarenVersionUpdateListener mListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件版本更新");
        builder.setMessage(updateForceMsg);
        // 强制更新
        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 显示强制下载更新对话框
                showForceDownloadDialog(mListener);
            }
        });
        // Leaving a forced update only reports onCancelForceUpdate; what happens next is left to
        // the listener.
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 取消强制更新
                mListener.onCancelForceUpdate();
            }
        });
        noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * 显示更新应用对话框
     */
    private void showNoticeDialog(final WelvarenVersionUpdateListener mListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件版本更新");
        builder.setMessage(updateMsg);
        // 更新
        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 显示下载对话框
                showDownloadDialog(mListener);
            }
        });
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 取消普通更新
                mListener.onCancelNormalUpdate();
            }
        });
        noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * 显示强制下载对话框
     */
    private void showForceDownloadDialog(final WelvarenVersionUpdateListener mListener) {

        String sdState = Environment.getExternalStorageState();
        DebugUtil.debug("Welvaren-UpdateManager", "sdState:" + sdState);
        // Both the temp file and the install file go to external storage, so the download is
        // refused unless it is mounted.
        if (!sdState.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(mContext, "没有找到可用的存储卡", Toast.LENGTH_SHORT).show();
            mListener.onNotSDCard();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("软件版本更新");

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View v = inflater.inflate(R.layout.progress, null);
            // A new progress view is inflated for each dialog and mProgress is repointed at it, so
            // progress messages update the bar of the dialog just shown.
            mProgress = (ProgressBar) v.findViewById(R.id.progress);

            builder.setView(v);
            // 取消更新
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Setting interceptFlag stops the loop after its current chunk; the partial
                    // temp file stays on disk under the same client and version name.
                    dialog.dismiss();
                    // 设置取消状态
                    interceptFlag = true;
                    // 取消强制更新
                    mListener.onCancelForceUpdate();
                }
            });
            downloadDialog = builder.create();
            downloadDialog.show();
            // 下载安装文件
            mListener.onForceUpdateLoading();
            // The dialog is created and shown before the thread starts, so mProgress exists before
            // the first progress message.
            downloadApk();
        }
    }

    /**
     * 显示下载对话框
     */
    private void showDownloadDialog(final WelvarenVersionUpdateListener mListener) {

        String sdState = Environment.getExternalStorageState();
        DebugUtil.debug("Welvaren-UpdateManager", "sdState:" + sdState);
        if (!sdState.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(mContext, "没有找到可用的存储卡", Toast.LENGTH_SHORT).show();
            mListener.onNotSDCard();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("软件版本更新");

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View v = inflater.inflate(R.layout.progress, null);
            mProgress = (ProgressBar) v.findViewById(R.id.progress);

            builder.setView(v);
            // 取消更新
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // 设置取消状态
                    interceptFlag = true;
                    // 取消普通更新
                    mListener.onCancelNormalUpdate();
                }
            });
            downloadDialog = builder.create();
            downloadDialog.show();
            // 下载安装文件
            mListener.onNormalUpdateLoading();
            downloadApk();
        }

    }

    private void downloadApk() {
        // Resetting the flag here lets a new download run after an earlier cancel.
        interceptFlag = false;
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                DebugUtil.debug("update", "url: " + apkUrl);
                URL url = new URL(apkUrl);
                // Cleared once parsed, so apkUrl holds a value only between a successful check and
                // the start of its download.
                apkUrl = "";
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                if (null != path && !"".equals(path)) {
                    // The temp name carries the client id and server version while the install
                    // name carries only the client id; installApk renames one to the other.
                    saveFileName = path + "/" + mClientId + "_" + apkVersion + ".apk.temp";
                    installFileName = path + "/" + mClientId + ".apk";
                } else {
                    saveFileName = savePath + "/" + mClientId + "_" + apkVersion + ".apk.temp";
                    installFileName = savePath + "/" + mClientId + ".apk";
                }
                File tempFile = new File(saveFileName);
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                }

                DebugUtil.debug("update", "saveFileName: " + saveFileName);

                // 为了获取文件大小
                HttpURLConnection httpURLConnectionForGetLenth = (HttpURLConnection) url.openConnection();
                // A separate connection is opened only to learn the total size; getContentLength
                // gives -1 when the server sends no length.
                int length = httpURLConnectionForGetLenth.getContentLength();

                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                RandomAccessFile outputStream = new RandomAccessFile(tempFile, "rw");
                // The existing temp file's length is the resume point, 0 for a newly created file.
                long startPosition = outputStream.length();
                // 从已下载的位置继续下载
                if (startPosition != length) {
                    // When the temp file is shorter than the total, for example 300000 of 1000000
                    // bytes, writing continues at byte 300000 and the Range header asks for the
                    // bytes from there on.
                    outputStream.seek(startPosition);
                    httpURLConnection.setConnectTimeout(5 * 1000);
                    httpURLConnection.setRequestProperty("Referer", url.toString());
                    httpURLConnection.setRequestProperty("RANGE", "bytes=" + startPosition + "-" + length);
                    InputStream is = httpURLConnection.getInputStream();
                    long count = startPosition;
                    // 服务器没有按范围返回（不是 206）时，整个文件从头写起
                    if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        // A reply other than 206 carries the whole file, so the partial data is
                        // discarded and the count restarts at 0 to keep progress correct.
                        outputStream.setLength(0);
                        count = 0;
                    }
                    byte buf[] = new byte[1024];
                    do {
                        int numread = is.read(buf);
                        // Progress example: after 500000 of 1000000 bytes, count over length is
                        // 0.5 and progress becomes 50.
                        count += numread;
                        // 计算进度条位置
                        progress = (int) (((float) count / length) * 100);
                        // 更新进度
                        mHandler.sendEmptyMessage(DOWN_UPDATE);
                        // A read of -1 marks end of stream; apart from cancellation and
                        // exceptions, this is the only way out of the loop.
                        if (numread <= 0) {
                            // 下载完成通知安装
                            mHandler.sendEmptyMessage(DOWN_OVER);
                            break;
                        }
                        // Each chunk lands at the file's current position, which follows the seek
                        // or the truncation above.
                        outputStream.write(buf, 0, numread);
                    } while (!interceptFlag); // 点击取消就停止下载.
                    outputStream.close();
                    is.close();
                } else {
                    // A temp file whose length already equals the reported size is installed
                    // without any download.
                    mHandler.sendEmptyMessage(DOWN_OVER);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // Any I/O failure, including a connection dropped mid-download, is reported as a
                // network error on the handler's thread; the partial temp file is left for a later
                // resume.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onNetWorkError();
                    }
                });
                e.printStackTrace();
            }
        }
    };

    /**
     * 安装APK文件
     */
    private void installApk() {
        File apkTempFile = new File(saveFileName);
        File apkFile = new File(installFileName);
        // The temp file becomes the install file; the launch below depends only on whether a file
        // exists at installFileName afterwards.
        apkTempFile.renameTo(apkFile);
        if (apkFile.exists()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // ACTION_VIEW with the package-archive MIME type opens the system installer for the
            // file URI.
            i.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
            mContext.startActivity(i);
        }
    }
}
