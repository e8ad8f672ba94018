/*
 * Brings the resource directory in line with a meta file fetched from a server, then returns
 * RESULT_OK to the caller. onCreate installs the static handler and downloads the remote meta.
 * Downloader progress arrives as DOWN_XML, DOWN_PRE_XML or DOWN_RES messages, with arg1 set to 1
 * for done, 2 for in progress and 0 for failed. After the meta arrives, nativeCheckRes runs, and
 * doCheckResFinish turns check_result.txt into the static resUpdateInfos queue. Each
 * START_UPDATE_RES message processes the head entry of that queue through updateRes; an empty
 * queue installs the new meta and finishes.
 */
package com.dalralor.slcq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalralor.network.Downloader;
import com.dalralor.slcq.model.Md5Info;
import com.dalralor.slcq.model.ResUpdateInfo;
import com.dalralor.utils.FileUtil;
import com.dalralor.utils.PublishUtil;
import com.dalralor.utils.TipsUtil;
import com.dalralor.views.AnimalsView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UpdateResActivity extends Activity {


	/**
	 * The three download codes are passed to Downloader as the message "what", so each code
	 * selects one branch of the handler.
	 */
	private final int DOWN_XML = 100;
	private final int DOWN_RES = 103;
    private final int DOWN_PRE_XML = 105;
	/**
	 * Static because the static doCheckResFinish posts these codes.
	 */
	private static final int START_UPDATE_RES = 104;
	private static final int CHECK_RES_ERROR = 106;

	/**
	 * Static so that doCheckResFinish can post without an activity reference; each onCreate
	 * replaces it.
	 */
	private static Handler mHandler;
    private ProgressBar mProgressBar;
    private TextView mLoadTextView;
    private TextView mUpdateInfoTextView;
    private AnimalsView mAnimalsView;
    private boolean parseLocalFinish = false;
    private boolean parseRemoteFinish = false;
    private boolean inParseRemote = false;
    private boolean downloadRemoteFinish = false;
    private boolean beginUpdateRes = false;
    /**
     * Set on the first START_UPDATE_RES that finds the queue empty, so a later empty-queue message
     * does not repeat the meta swap and finish().
     */
    private boolean endUpdateRes = false;
    private Md5Info localMd5Info = null;
    private Md5Info remoteMd5Info = null;
    private int image_index = 0;
    /**
     * Total number of queued entries, captured on the first START_UPDATE_RES; 0 means it has not
     * been captured yet.
     */
    private int updateFileSize = 0;
    /**
     * Sum of the arg2 values from successful DOWN_RES messages, shown divided by 1000 as kb.
     */
    private int updateSumSize = 0;
    /**
     * Shared by DOWN_XML and DOWN_RES failures. A DOWN_XML success or reaching the error dialog
     * resets it; a DOWN_RES success does not.
     */
    private int reDownloaderTime =  0;
    private int reDownloaderPreTime =  0;

    private static native void nativeCheckRes();
    
    /**
     * Work queue whose entry at index 0 is the one in progress. Every path that completes an entry
     * removes index 0 before posting START_UPDATE_RES, so the queue advances one entry per cycle.
     */
    static List<ResUpdateInfo> resUpdateInfos = new ArrayList<ResUpdateInfo>();

    /**
     * Static so it can run without an activity reference. It posts through the static mHandler,
     * which onCreate must already have set. Each line of check_result.txt holds four
     * comma-separated fields: the first and fourth are integers, and a fourth field of 1 becomes
     * true. Any exception, such as a short line or a non-number, stops parsing: the entries read
     * so far are dropped and CHECK_RES_ERROR is posted, whose dialog offers to download the meta and
     * check again, or to exit.
     */
    public static void doCheckResFinish()
    {
        Log.i("slcq","doCheckResfinish at android");
        File file = new File(FileUtil.getResourceDir()+"/check_result.txt");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                Log.i("slcq",tempString);
                String[] tmps = tempString.split(",");
                resUpdateInfos.add(new ResUpdateInfo(Integer.parseInt(tmps[0]), tmps[1], tmps[2], Integer.parseInt(tmps[3])==1));
            }
            // Posted only after every line has parsed, so the handler sees the full list when it
            // captures updateFileSize.
            Message msg = Message.obtain();
            msg.what = START_UPDATE_RES;
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            // Emptied so that a retry through the error dialog does not append to a partly read
            // list.
            resUpdateInfos.clear();
            Message msg = Message.obtain();
            msg.what = CHECK_RES_ERROR;
            mHandler.sendMessage(msg);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads STATE, ARG1 and ARG2 from a bundle; the ARG values act as done/total counts. At
     * STATE_END, a zero on either side retries downloadRemoteMd5 until the retry count passes 10,
     * and equal counts start nativeCheckRes, as a DOWN_XML success does.
     */
    private void parseDownloadRemoteMetaBundle(Bundle data)
    {
        if (data != null) {
            int state = data.getInt("STATE", 0);
            int arg1 = data.getInt("ARG1", 0);
            int arg2 = data.getInt("ARG2", 0);
            final int STATE_START = 1001;
            final int STATE_DOING = 1002;
            final int STATE_END = 1003;
            switch (state) {
                case STATE_START:
                    mProgressBar.setProgress(0);
                    mLoadTextView.setText(R.string.downlonging);
                    break;
                case STATE_DOING:
                    mProgressBar.setProgress((int)((float)arg1/(float)arg2*100f*10f));
                    break;
                case STATE_END:
                    mProgressBar.setProgress((int)((float)arg1/(float)arg2*100f*10f));
                    // At STATE_END, nonzero counts that differ fall through to neither branch.
                    if (arg1 == 0||arg2 == 0)
                    {
                        reDownloaderTime ++;
                        if (reDownloaderTime > 10)
                        {
                            TipsUtil.showToast(R.string.err_download);
                        }
                        else
                        {
                            downloadRemoteMd5();
                        }
                    }
                    else if (arg1 == arg2)
                    {
                    	downloadRemoteFinish = true;
                        nativeCheckRes();
                        reDownloaderTime = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Re-posts itself every second and adds 10 to the bar. Because the re-post comes first,
     * removeCallbacks cancels that new post once the value passes 100; for example, 95 becomes 105
     * and stops.
     */
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            mHandler.postDelayed(this, 1000);
            int fake_progress = mProgressBar.getProgress()+10;
            Log.i("slcq", "progress = "+fake_progress);
            if (fake_progress > 100)
                mHandler.removeCallbacks(runnable);
            mProgressBar.setProgress(fake_progress);
        }
    };

    void setImageLayoutVisible()
    {
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.act_main_new);
        
        // Keeps the screen on while the downloads run.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mProgressBar = (ProgressBar)findViewById(R.id.progressbar_loading_resource);
        // A 0–100 scale matches the values the DOWN_RES branches set: 1 at start, steps of 10, and
        // 100 when done.
        mProgressBar.setMax(100);
        mUpdateInfoTextView = (TextView)findViewById(R.id.textview_loading_content);
        mLoadTextView = (TextView)findViewById(R.id.textview_title);
        setImageLayoutVisible();
        
	    // The stroke style draws the title's text as an outline 3 px wide.
	    Paint paint = mLoadTextView.getPaint();
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeWidth(3f);//设置空心的边框宽度
        
        mUpdateInfoTextView.setText("游戏初始化中...");
        Log.i("slcq", "enter updateResActivity");

        // Messages from Downloader and doCheckResFinish are handled on the thread that ran
        // onCreate, so the queue and the views change only here and in the methods this handler
        // calls.
        mHandler = new Handler()
        {
        	@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// The pre-meta download retries itself through downloadLocalMd5. After more
					// than 10 failures in a row it resets the count and shows the error dialog.
					case DOWN_PRE_XML:
					if (msg.arg1 == 1)
					{
						Log.i("slcq","download pre xml finish");
                        reDownloaderPreTime = 0;
					}
					else if (msg.arg1 == 2)
					{
						Log.i("slcq","downing");
					}
					else if (msg.arg1 == 0)
					{
						Log.i("slcq","redownload");
                        reDownloaderPreTime ++;
                        if (reDownloaderPreTime > 10)
                        {
                            reDownloaderPreTime = 0;
                            notifyForDownloadError(DOWN_PRE_XML);
                        }
                        else
                        {
                            downloadLocalMd5();
                        }
					}
					break;
					// A finished meta download starts the native check, which leads to
					// doCheckResFinish filling the queue.
					case DOWN_XML:
						if (msg.arg1 == 1)
						{
							Log.i("slcq","download remote xml finish");
                            downloadRemoteFinish = true;
                            nativeCheckRes();
                            reDownloaderTime = 0;
						}
						else if (msg.arg1 == 2)
						{
							Log.i("slcq","downing");
						}
						else if (msg.arg1 == 0)
						{
							Log.i("slcq","redownload");
                            reDownloaderTime ++;
                            if (reDownloaderTime > 10)
                            {
                                reDownloaderTime = 0;
                                notifyForDownloadError(DOWN_XML);
                            }
                            else
                            {
													downloadRemoteMd5();
                            }
						}
					break;
	                // On success the finished head entry is dropped, and the counter shows
	                // finished/total. For example, with updateFileSize 5, one success leaves 4
	                // queued and displays 1/5; an arg2 of 2500 adds 2 kb, since the division is
	                // integer division.
	                case DOWN_RES:
						if (msg.arg1 == 1)
						{
                            if (resUpdateInfos.size()>0)
                                resUpdateInfos.remove(0);
							mProgressBar.setProgress(100);
                            updateSumSize += msg.arg2;
                            mUpdateInfoTextView.setText("正在努力更新资源中"+(updateFileSize-resUpdateInfos.size())+"/"+updateFileSize+"    已更新："+updateSumSize/1000+"kb");
                            Message message = Message.obtain();
                            message.what = START_UPDATE_RES;
                            mHandler.sendMessage(message);
						}
						else if (msg.arg1 == 2)
						{
							// Moves the bar in steps of 10 from the 1 set at the start of each
							// file.
							if (mProgressBar.getProgress() < 100)
								mProgressBar.setProgress(mProgressBar.getProgress()+10);
						}
						else if (msg.arg1 == 0)
						{
                            // A failed entry was not removed, so re-posting START_UPDATE_RES
                            // downloads the same head entry again.
                            reDownloaderTime ++;
                            if (reDownloaderTime > 10)
                            {
                                reDownloaderTime = 0;
                                notifyForDownloadError(DOWN_RES);
                            }
                            else
                            {
                                Message message = Message.obtain();
                            message.what = START_UPDATE_RES;
                            mHandler.sendMessage(message);
                            }
						}
					    break;
                    // A parse failure reuses the DOWN_XML dialog, so Confirm downloads the meta
                    // again and redoes the check.
                    case CHECK_RES_ERROR:
                        notifyForDownloadError(DOWN_XML);
                        break;
                    case START_UPDATE_RES:
                    // Runs once, on the first cycle that finds a nonzero queue. Later cycles read
                    // progress as updateFileSize minus what remains.
                    if (updateFileSize == 0)
                    {
                        updateFileSize = resUpdateInfos.size();
                    mUpdateInfoTextView.setText("正在努力更新资源中 0/"+updateFileSize+"    已更新：0 kb");
                    }
                    Log.i("slcq", "update next start");
                        // Only the head is started. The next entry starts after this one's
                        // DOWN_RES result or updateRes's own re-post.
                        if (resUpdateInfos.size()>0)
                        {
							updateRes(resUpdateInfos.get(0));
															mProgressBar.setProgress(1);
                        }
						else if (!endUpdateRes)
						{
							endUpdateRes = true;
				            Log.i("slcq", "update finish");
				            Log.i("slcq", "update res finish");
                            
                            // The downloaded remote meta replaces the local meta file at its path
                            // once every entry has been applied.
                            new File(PublishUtil.getLocalMetaPath()).delete();
                            new File(PublishUtil.getRemoteMetaPath()).renameTo(new File(PublishUtil.getLocalMetaPath()));
							Log.i("slcq", "update finish and return to main");
                        	setResult(RESULT_OK);
                        	finish();
						}
                        break;
				}
			}
        };
        // Starts the chain: meta download, native check, queue processing.
        downloadRemoteMd5();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation. Confirm ends the whole process with System.exit, Cancel just
		// closes the dialog, and returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(UpdateResActivity.this)
					.setMessage(R.string.out_of_game)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
									UpdateResActivity.this.finish();
									System.exit(0);
								}
							}).setNegativeButton(R.string.cancel, null)
					.show();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

    /**
     * Deletes any earlier remote meta first, so Downloader writes a fresh copy. Progress is
     * reported under DOWN_XML.
     */
    public void downloadRemoteMd5() {
        String remoteMetaPath = PublishUtil.getRemoteMetaPath();
        if (new File(remoteMetaPath).exists()) {
            Log.i("slcq", "delete fileName = " + remoteMetaPath);
            new File(remoteMetaPath).delete();
        }

        Downloader downloader = new Downloader(mHandler, DOWN_XML, true);
        Downloader.DownloadFileInfo downloadFileInfo = new Downloader.DownloadFileInfo();
        downloadFileInfo.setRemoteFileUrl(PublishUtil.getUrlGetMeta());
        downloadFileInfo.setLocalFilePath(remoteMetaPath);
        downloader.addDownloadFile(downloadFileInfo);
        downloader.start();
    }

    /**
     * Fetches the same URL into the same path as downloadRemoteMd5, but starts it from a new
     * thread and reports under DOWN_PRE_XML, so results reach the pre-meta branch.
     */
    public void downloadLocalMd5() {
    	new Thread(new Runnable() {
			@Override
			public void run() {
                String remoteMetaPath = PublishUtil.getRemoteMetaPath();
                if (new File(remoteMetaPath).exists()) {
                    Log.i("slcq", "delete fileName = " + remoteMetaPath);
                    new File(remoteMetaPath).delete();
                }

                Downloader downloader = new Downloader(mHandler, DOWN_PRE_XML, true);
                Downloader.DownloadFileInfo downloadFileInfo = new Downloader.DownloadFileInfo();
                downloadFileInfo.setRemoteFileUrl(PublishUtil.getUrlGetMeta());
                downloadFileInfo.setLocalFilePath(remoteMetaPath);
                downloader.addDownloadFile(downloadFileInfo);
                downloader.start();
			}
		}).start();
    }

    /**
     * Confirm retries the step named by what. DOWN_RES retries by re-posting START_UPDATE_RES,
     * which restarts the head entry, and Exit ends the process.
     */
    public void notifyForDownloadError(final int what)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(UpdateResActivity.this);
		builder.setMessage(R.string.err_download);
		builder.setTitle(R.string.notify);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (what == DOWN_XML)
                        {
                            downloadRemoteMd5();
                        }
                        else if (what == DOWN_RES)
                        {
                            Message msg = Message.obtain();
                            msg.what = START_UPDATE_RES;
                            mHandler.sendMessage(msg);
                        }
                        else if (what == DOWN_PRE_XML)
                        {
                            downloadLocalMd5();
                        }
					}
				});
		builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                UpdateResActivity.this.finish();
				System.exit(0);
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }


    /**
     * Creates each parent directory under the resource dir, top down, and treats the last segment
     * as the file name. For "a/b/c.png" it makes a/ and then a/b/, so mkdir always finds its
     * parent already present.
     */
    public void createFileDir(String fileFieldTmp)
    {
        String[]fileField = fileFieldTmp.split("/");
        String checkDir = "";
        for (int i = 0;i<fileField.length-1;i++)
        {
            checkDir += fileField[i]+"/";
            File dir = new File(FileUtil.getResourceDir()+"/"+checkDir);
            try {
				if (!dir.exists()) {
				    dir.mkdir();
				}            	
            }catch(Exception e)
            {
            	e.printStackTrace();
            }
        }

    }
    
    /**
     * Returns the canonical file only if it lies under the resource dir, otherwise null.
     * Canonicalizing resolves ".." and links before the prefix test. The separator is appended so
     * that a sibling such as "res2" does not match "res". For example, "../x" resolves outside the
     * base and gives null, and "" resolves to the base itself, which lacks the trailing separator
     * and also gives null.
     */
    private static File resolveResFile(String relPath)
    {
        try {
            File base = new File(FileUtil.getResourceDir() + "/").getCanonicalFile();
            File target = new File(FileUtil.getResourceDir() + "/" + relPath).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            if (target.getPath().startsWith(basePath)) {
                return target;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects the entry at index 0 of the queue, because every branch that finishes at once
     * removes index 0. Download branches finish later, through DOWN_RES.
     */
    public void updateRes(ResUpdateInfo update_info)
    {
        Log.i("slcq", "inter updateRes");
        // A rejected path is dropped and the queue advances here, because no DOWN_RES message will
        // follow for it.
        if (update_info.getPath() == null || resolveResFile(update_info.getPath()) == null)
        {
            Log.i("slcq", "skip path outside resource dir : "+update_info.getPath());
            resUpdateInfos.remove(0);
            Message message = Message.obtain();
            message.what = START_UPDATE_RES;
            mHandler.sendMessage(message);
            return;
        }
        // State 1 downloads a file, creating its parent directories first so Downloader can write
        // the target path.
        if (update_info.getUpdateState() == 1 && update_info.isFile())
        {
            createFileDir(update_info.getPath());
            Downloader downloader = new Downloader(mHandler, DOWN_RES, true);
            Downloader.DownloadFileInfo downloadFileInfo = new Downloader.DownloadFileInfo();
            downloadFileInfo.setRemoteFileUrl(update_info.getUri());
            downloadFileInfo.setLocalFilePath(FileUtil.getResourceDir()+"/"+update_info.getPath());
            downloader.addDownloadFile(downloadFileInfo);
            downloader.start();
    		Log.i("slcq", "download from "+update_info.getUri()+" to "+update_info.getPath());
        }
        else if (update_info.getUpdateState() == 0 && update_info.isFile())
        {
			File file = new File(FileUtil.getResourceDir()+"/"+update_info.getPath());
			if (file.exists()) {
				Log.i("slcq", "delete fileName = "+file.getAbsolutePath());
			    file.delete();
			}
                createFileDir(update_info.getPath());
                Downloader downloader = new Downloader(mHandler, DOWN_RES, true);
                Downloader.DownloadFileInfo downloadFileInfo = new Downloader.DownloadFileInfo();
                downloadFileInfo.setRemoteFileUrl(update_info.getUri());
                downloadFileInfo.setLocalFilePath(FileUtil.getResourceDir()+"/"+update_info.getPath());
                downloader.addDownloadFile(downloadFileInfo);
                downloader.start();
                Log.i("slcq", "download from "+update_info.getUri()+" to "+update_info.getPath());
        }
        else if (update_info.getUpdateState() == 2)
        {
			File file = new File(FileUtil.getResourceDir()+"/"+update_info.getPath()); 
			if (file.exists()) {
			    Log.i("slcq", "delete fileName = "+file.getAbsolutePath());
			    file.delete();
			}
			resUpdateInfos.remove(0);
            Message msg = Message.obtain();
            msg.what = START_UPDATE_RES;
            mHandler.sendMessage(msg);
			Log.i("slcq", "delete file path : "+update_info.getPath());
        }
        else
        {
            resUpdateInfos.remove(0);
			Message message = Message.obtain();
			message.what = START_UPDATE_RES;
			mHandler.sendMessage(message);
        }
    }
}
