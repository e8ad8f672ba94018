package com.dalralor.slcq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 游戏主界面。先进入UpdateResActivity更新资源，更新失败则退出。
 * The game itself (cocos2d-x and its native scenes) is not part of this build: the screen stays
 * blank where the game would draw.
 */
public class GameActivity extends Activity {
	private static final int REQUEST_UPDATE_RES = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each creation starts the resource update first; its outcome arrives in onActivityResult.
		startActivityForResult(new Intent(this, UpdateResActivity.class), REQUEST_UPDATE_RES);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result but RESULT_OK, backing out included, closes the game.
		if (requestCode == REQUEST_UPDATE_RES && resultCode != RESULT_OK) {
			finish();
		}
	}
}
