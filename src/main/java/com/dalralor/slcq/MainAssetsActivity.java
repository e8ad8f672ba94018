/*
 * Startup screen that checks the network and SD card, runs a version check through Welvaren, and
 * on first run copies the bundled assets.zip to the SD card and unzips it before opening
 * GameActivity. The steps form a chain: onCreate calls checkUpdate, whose onNotNewVersion callback
 * starts copyAssets2SDcard on a background thread. That thread posts progress and an end message
 * to mHandler, whose end case starts unzipResource on another thread; that thread's end case
 * records success in SharedPreferenceHelp and jumps to the game. mHandler must exist before any of
 * this runs, so onCreate calls initHandler before checkUpdate.
 */
package com.dalralor.slcq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalralor.database.SharedPreferenceHelp;
import com.dalralor.utils.FileUtil;
import com.dalralor.utils.OtherUtil;
import com.dalralor.utils.PublishUtil;
import com.dalralor.utils.ScaleUtil;
import com.dalralor.utils.TipsUtil;
import com.dalralor.views.AnimalsView;
import com.welvaren.net.Welvaren;
import com.welvaren.net.WelvarenException;
import com.welvaren.net.WelvarenVersionUpdateListener;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 首页面，主要作用是检测更新和解析资源。（资源放入apk的asset目录下，并压缩成assets.zip）
 */
public class MainAssetsActivity extends Activity {
	/**
	 * Result codes carried in arg1 of the end messages: OK when the worker finished without an
	 * exception, NO when it caught one.
	 */
	private final int OK = 0;
	private final int NO = 1;

	/**
	 * Message what codes switched on in mHandler; the copy and SD-card unzip progress codes are
	 * passed to FileUtil so its progress messages reach the matching cases.
	 */
	private final int WHAT_GET_INFO = 100;
	private final int WHAT_PARSE_ASSET_FILE = 101;
	private final int WHAT_UNZIP_BEGIN = 102;
	private final int WHAT_UNZIP_PROGRESS = 103;
	private final int WHAT_UNZIP_END = 104;
	private final int WHAT_COPY_ASSETS_BEGIN = 105;
	private final int WHAT_COPY_ASSETS_PROGRESS = 106;
	private final int WHAT_COPY_ASSETS_END = 107;
	private final int WHAT_UNZIP_SDCARD_BEGIN = 108;
	private final int WHAT_UNZIP_SDCARD_PROGRESS = 109;
	private final int WHAT_UNZIP_SDCARD_END = 110;

	private LinearLayout mLoadingNotifyLayer;
	private TextView mLoadTextView;
	private TextView mTitleTextView;
	private ProgressBar mLoadResProgressBar;
	private DecimalFormat mPercentDF;
	private AnimalsView mAnimalsView;

	/**
	 * Running totals for the WHAT_UNZIP_BEGIN and WHAT_UNZIP_PROGRESS cases: BEGIN adds to the
	 * total, and PROGRESS adds to the unzipped count, which is clamped to that total.
	 */
	private int mAllZipFilesSize;
	private int mUnZipFilesSize;
	/**
	 * Incremented once per WHAT_PARSE_ASSET_FILE message and shown as a count.
	 */
	private int mParseResProgress;

	private Handler mHandler;

	/**
	 * 检测sdcard可用大小
	 * 
	 * @return
	 */
	private boolean checkSDcardAvailableSize() {
		long sdcardSize = OtherUtil.getSDcardAvailableSize();
		// The same 100 is formatted into err_sdcard3 when this check fails, so the message and the
		// threshold agree.
		if (sdcardSize > 100) {
			return true;
		}
		return false;
	}

	/**
	 * 检测更新
	 */
	private void checkUpdate() {
		String registerGameID = "YOUR_CONSUMER_KEY";
		Welvaren welvaren = Welvaren.getInstance();
		welvaren.setGameId("2");
		welvaren.setServerId("1");
		welvaren.setupConsumerConfig("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET");
		// Each failure or cancel callback shows a toast and calls checkUpdate again, so the check
		// repeats until onNotNewVersion, a loading callback or onNotSDCard arrives.
		welvaren.versionUpdate(MainAssetsActivity.this,
				new WelvarenVersionUpdateListener() {
					@Override
					public void onCancelForceUpdate() {
						TipsUtil.showToast(R.string.tip_update_cancel);
						checkUpdate();
					}

					@Override
					public void onCancelNormalUpdate() {
						TipsUtil.showToast(R.string.tip_update_cancel);
						checkUpdate();
					}

					@Override
					public void onCheckVersionFailure() {
						TipsUtil.showToast(R.string.err_get_info);
						checkUpdate();
					}

					@Override
					public void onForceUpdateLoading() {
						TipsUtil.showToast(R.string.tip_new_version);
					}

					@Override
					public void onNetWorkError() {
						TipsUtil.showToast(R.string.err_network);
						checkUpdate();
					}

					@Override
					public void onNormalUpdateLoading() {
						TipsUtil.showToast(R.string.tip_new_version);
					}

					@Override
					public void onNotNewVersion() {
						// The flag is set only in the unzip end cases after success, so later
						// launches skip both the copy and the unzip.
						if (SharedPreferenceHelp.getInstance().getParseAssets()) {
							jumpToGameActivity();
						} else {
							if (checkSDcardAvailableSize()) {
								copyAssets2SDcard();
							} else {
								String tempStr = getString(
										R.string.err_sdcard3, 100);
								TipsUtil.showToast(tempStr);
								mLoadTextView.setText(tempStr);
							}
						}
					}

					@Override
					public void onNotSDCard() {
					}

					@Override
					public void onWelvarenException(WelvarenException e) {
						TipsUtil.showToast(R.string.err_upgrade);
						checkUpdate();
					}

				}, registerGameID);
	}

	/**
	 * 拷贝assets到sdcard下
	 */
	private void copyAssets2SDcard() {
		// unzipResource builds the same path, so it reads the file written here.
		final String zipPath = FileUtil.getResourceZipDir() + File.separator
				+ PublishUtil.getZipFileName();
		// 复制资源
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Message.obtain(mHandler) targets the handler; exactly one end message is sent
				// whether the copy succeeds or throws, and arg1 tells which.
				Message msg = Message.obtain(mHandler);
				msg.what = WHAT_COPY_ASSETS_END;
				try {
					// Copies the assets.zip entry from the apk to zipPath and posts
					// WHAT_COPY_ASSETS_PROGRESS messages to mHandler while copying.
					FileUtil.saveAssetFile(
							"assets.zip",
							zipPath,
							mHandler,
							WHAT_COPY_ASSETS_PROGRESS);
					msg.arg1 = OK;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					msg.arg1 = NO;
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * 初始化handler（主要用于处理解析资源更新进度UI显示）
	 */
	private void initHandler() {
		// Created from onCreate, so it runs on the UI thread; the worker threads only post
		// messages, and every view update happens here.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case WHAT_GET_INFO:// 获取更新信息
					if (msg.arg1 != OK) {
						mLoadTextView.setText("\u83b7\u53d6\u66f4\u65b0\u4fe1\u606f\u5931\u8d25\uff01\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\uff01");
					}
					break;
				case WHAT_UNZIP_BEGIN:// 解压总大小
					mAllZipFilesSize += msg.arg1;
					mLoadResProgressBar.setVisibility(ProgressBar.VISIBLE);
					System.out.println("fileSize=" + msg.arg1);
					break;
				case WHAT_UNZIP_PROGRESS:// 解压资源文件，显示进度
					mUnZipFilesSize += msg.arg1;
					System.out.println("unzipSize=" + msg.arg1);
					System.out.println("mUnZipFilesSize=" + mUnZipFilesSize);
					// Keeps the percentage from passing 100: with a total of 500, a count of 480
					// plus 40 is clamped to 500, giving 100.00%.
					if (mUnZipFilesSize > mAllZipFilesSize)
						mUnZipFilesSize = mAllZipFilesSize;
					float percent = (float) mUnZipFilesSize
							/ (float) mAllZipFilesSize;
					percent *= 100;
					// The bar's max is 1000, so the percent is scaled by 10 to keep one decimal
					// place: 37.5% becomes 375.
					mLoadResProgressBar.setProgress((int) (percent * 10));
					mLoadTextView.setText("\u89e3\u6790\u8d44\u6e90\u6587\u4ef6\u4e2d\uff1a" + mPercentDF.format(percent)
							+ "%");
					break;
				case WHAT_UNZIP_END:// 解压资源文件结束，并跳入游戏的主界面
					if (msg.arg1 == OK) {
						SharedPreferenceHelp.getInstance()
								.setParseAssets(true);
						jumpToGameActivity();
					} else {
						mLoadTextView.setText("\u89e3\u6790\u8d44\u6e90\u51fa\u9519\uff01");
					}
					break;
				case WHAT_PARSE_ASSET_FILE:// 解析assets下资源
					mParseResProgress++;
					mLoadTextView.setText("\u89e3\u538b\u6587\u4ef6\u4e2a\u6570=" + mParseResProgress + "\u4e2a\u3002");
					break;
				case WHAT_COPY_ASSETS_PROGRESS:
					// arg1 over arg2 is capped at 1. For example, 300 and 1200 show 25.00%. Only
					// the text changes here, not the bar.
					percent = (float) msg.arg1 / (float) msg.arg2;
					if (percent > 1) {
						percent = 1;
					}
					percent *= 100;
					mLoadTextView.setText("\u68c0\u67e5\u6587\u4ef6\uff1a" + mPercentDF.format(percent)
							+ "%");
					break;
				case WHAT_COPY_ASSETS_END:
					if (msg.arg1 == OK) {
						// A successful copy chains straight into the unzip; a failed one stops the
						// flow and leaves the error text on screen.
						unzipResource();
					} else {
						mLoadTextView.setText("\u89e3\u6790\u8d44\u6e90\u51fa\u9519\uff01");
					}
					break;
				case WHAT_UNZIP_SDCARD_PROGRESS:
					// For example, arg1 600 and arg2 800 give 75%, so the bar is set to 750 and
					// the text shows 75.00%.
					percent = 100 * ((float) msg.arg1 / (float) msg.arg2);
					mLoadResProgressBar.setProgress((int) (percent * 10));
					mLoadTextView.setText("\u89e3\u6790\u8d44\u6e90\u6587\u4ef6\u4e2d\uff1a" + mPercentDF.format(percent)
							+ "%");
					break;
				case WHAT_UNZIP_SDCARD_END:
					if (msg.arg1 == OK) {
						// Setting the flag before leaving makes onNotNewVersion go straight to the
						// game on the next launch.
						SharedPreferenceHelp.getInstance()
								.setParseAssets(true);
						jumpToGameActivity();
					} else {
						mLoadTextView.setText("\u89e3\u6790\u8d44\u6e90\u51fa\u9519\uff01");
					}
					break;
				default:
					break;
				}
			};
		};
	}

	/**
	 * 跳入游戏主界面
	 */
	private void jumpToGameActivity() {
		Intent intent = new Intent();
		intent.setClass(MainAssetsActivity.this,
				GameActivity.class);
		// overridePendingTransition must come right after startActivity for the fade to apply;
		// finish then removes this screen, so Back from the game does not return here.
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		finish();
	}

	/**
	 * 解析assets下资源
	 */
	private void unzipResource() {
		final String zipPath = FileUtil.getResourceZipDir() + File.separator
				+ PublishUtil.getZipFileName();
		// 解压资源
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain(mHandler);
				msg.what = WHAT_UNZIP_SDCARD_END;
				try {
					FileUtil.UnZipFolder(zipPath, FileUtil.getResourceDir(),
							mHandler, WHAT_UNZIP_SDCARD_PROGRESS);
					msg.arg1 = OK;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					msg.arg1 = NO;
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	// ************************************ 生命周期方法分隔线
	// ******************************************************
	@Override
	public void finish() {
		// Stops the animation started in onCreate. This runs both on the jump to the game and on
		// the exit dialog's confirm.
		mAnimalsView.stopAnimalAnimate();
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ScaleUtil.getInstance().init(this);
		super.onCreate(savedInstanceState);
		// 保持屏幕常亮
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.act_main);

		// 界面初始化
		mLoadingNotifyLayer = (LinearLayout) findViewById(R.id.layout_loading_notify);
		mLoadTextView = (TextView) findViewById(R.id.textview_loading_content);
		mTitleTextView = (TextView) findViewById(R.id.textview_title);
		mLoadResProgressBar = (ProgressBar) findViewById(R.id.progressbar_loading_resource);
		mAnimalsView = (AnimalsView) findViewById(R.id.animalsview_main_assets_act);
		// 1000 steps match the percent*10 scaling in mHandler.
		mLoadResProgressBar.setMax(1000);
		mLoadResProgressBar.setProgress(0);
		mTitleTextView.setText(R.string.tip_parse_assets);
		// Always two decimals and at least one integer digit, so 5 prints as 5.00.
		mPercentDF = new DecimalFormat("#0.00");
		mLoadTextView.setText(R.string.tip_checking);
		initHandler();

		mAnimalsView.startAnimalAnimate();

		/**
		 * 首先检测网络，再检测sdcard挂载，然后开始检测更新
		 */
		if (!OtherUtil.isNetworkAvailable()) {
			TipsUtil.showToast(R.string.err_network);
			mLoadTextView.setText(R.string.err_network);
		} else {
			if (OtherUtil.isSDcardMounted()) {
				checkUpdate();
			} else {
				TipsUtil.showToast(R.string.err_sdcard2);
				mLoadTextView.setText(R.string.err_sdcard1);
			}
		}
	}

	/**
	 * 退出对话框
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a confirm dialog and returns true, so the default Back handling does not
		// close the activity. Confirming finishes the activity and then kills the process; Cancel
		// only dismisses the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this) // 用Builder构造对象
					.setMessage(R.string.out_of_game) // 设置需要显示的信息
					.setPositiveButton(R.string.confirm, // 确定键
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialoginterface, int i) {
									dialoginterface.cancel();
									finish();
									android.os.Process
											.killProcess(android.os.Process
													.myPid()); // 获取PID
								}
							})
					.setNegativeButton(R.string.cancel, null) // 取消键
					.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
