/*
 * Plays a login-screen backdrop animation inside a FrameLayout: the inflated images are sized by a
 * shared scale factor, an animal sprite alternately pops in from one of four screen edges and
 * slides back out, and two clouds drift horizontally across the screen. startAnimalAnimate runs a
 * background loop that sleeps one to five seconds and then posts a message to a Handler built
 * during construction, so each tick runs randomAnimalAnimate and then randomCloudAnimate on that
 * Handler's looper thread. Flags set when an animation starts and cleared in its end listener keep
 * a new animal or cloud animation from starting while one is still running. stopAnimalAnimate only
 * clears the loop flag, so the loop exits after its current sleep.
 */
package com.dalralor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalralor.slcq.R;
import com.dalralor.utils.ScaleUtil;

import java.util.Random;

/**
 * 动物以及云的动画
 * 
 */

public class AnimalsView extends FrameLayout {

	private Context mContext;

	private ImageView mAnimalImageView;
	private ImageView mCloudImageViewLeft, mCloudImageViewRight;
	private ScaleUtil mScaleUtil;

	/**
	 * One row per entry path, with columns fromX, fromY, toX, toY, rotation degrees, x scale sign
	 * and y scale sign; mAnimateIndex selects the row.
	 */
	private int[][] mAnimalAnimatePos;
	/**
	 * Set when an animal animation starts and cleared only in its onAnimationEnd, so ticks
	 * arriving mid-animation are ignored.
	 */
	private boolean mAnimalAnimateLock; // 动画锁
	/**
	 * Remembered between ticks so the hide animation replays the same row in reverse.
	 */
	private int mAnimateIndex;
	private boolean mCloudLeftRunning, mCloudRightRunning;
	/**
	 * Off-screen X offsets on the left and right; each cloud travels from one of them to the
	 * other.
	 */
	private int mCloudPosX1, mCloudPosX2;
	private int mCloudMinY, mCloudMaxY;
	/**
	 * Flipped on every accepted tick; true means the animal is appearing, false means it is
	 * leaving.
	 */
	private boolean mAnimalJumpAppear;

	private boolean mAnimateThreadRunning;

	private final int WHAT_RANDOM_ANIMAL = 101;
	/**
	 * Indexed by nextInt(5), so the array must keep exactly five entries.
	 */
	private final int[] mAnimalImage = { R.drawable.ic_animal_1, R.drawable.ic_animal_3, R.drawable.ic_animal_4,
			R.drawable.ic_animal_5, R.drawable.ic_animal_6 };

	private Handler mHandler;

	public AnimalsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Attaching the inflated layout to this view lets initViews find its children, so the
		// inflate must come before init().
		LayoutInflater.from(mContext).inflate(R.layout.view_animal, this, true);
		init();
	}

	private void init() {
		mScaleUtil = ScaleUtil.getInstance();
		mAnimalAnimateLock = false;
		mAnimateIndex = 0;
		mCloudLeftRunning = false;
		mCloudRightRunning = false;
		initHandler();
		initViews();
		// Comes after mScaleUtil is set in init, because every position depends on the screen size
		// and scale.
		initAnimatePos();
	}

	/**
	 * 算好每一个可能的位置
	 */
	private void initAnimatePos() {
		mAnimalAnimatePos = new int[4][7];

		// 1
		mAnimalAnimatePos[0][0] = mScaleUtil.getScreenWidth() - (int) (122 * mScaleUtil.getScale());
		mAnimalAnimatePos[0][1] = mScaleUtil.getScreenHeight();
		mAnimalAnimatePos[0][2] = mScaleUtil.getScreenWidth() - (int) (122 * mScaleUtil.getScale());
		mAnimalAnimatePos[0][3] = mScaleUtil.getScreenHeight() - (int) (300 * mScaleUtil.getScale());
		mAnimalAnimatePos[0][4] = 0; // 旋转角度
		mAnimalAnimatePos[0][5] = 1; // 是否翻转
		mAnimalAnimatePos[0][6] = 1; // 是否翻转

		// 2
		mAnimalAnimatePos[1][0] = mScaleUtil.getScreenWidth() - (int) (200 * mScaleUtil.getScale());
		// Row 1 starts one animal height (160) above the top and drops to -30, so only part of the
		// sprite shows; its -1 y sign draws it upside down.
		mAnimalAnimatePos[1][1] = -(int) (160 * mScaleUtil.getScale());
		mAnimalAnimatePos[1][2] = mScaleUtil.getScreenWidth() - (int) (200 * mScaleUtil.getScale());
		mAnimalAnimatePos[1][3] = -(int) (30 * mScaleUtil.getScale());
		mAnimalAnimatePos[1][4] = 0; // 旋转角度
		mAnimalAnimatePos[1][5] = 1; // 是否翻转
		mAnimalAnimatePos[1][6] = -1; // 是否翻转

		// 3
		mAnimalAnimatePos[2][0] = (int) (240 * mScaleUtil.getScale());
		mAnimalAnimatePos[2][1] = -(int) (160 * mScaleUtil.getScale());
		mAnimalAnimatePos[2][2] = (int) (240 * mScaleUtil.getScale());
		// Row 2 also enters from above, stops 40 px down, and uses a 180-degree rotation instead
		// of a flip.
		mAnimalAnimatePos[2][3] = (int) (40 * mScaleUtil.getScale());
		mAnimalAnimatePos[2][4] = 180; // 旋转角度
		mAnimalAnimatePos[2][5] = 1; // 是否翻转
		mAnimalAnimatePos[2][6] = 1; // 是否翻转

		// 4
		mAnimalAnimatePos[3][0] = mScaleUtil.getScreenWidth() - (int) (400 * mScaleUtil.getScale());
		mAnimalAnimatePos[3][1] = mScaleUtil.getScreenHeight();
		mAnimalAnimatePos[3][2] = mScaleUtil.getScreenWidth() - (int) (400 * mScaleUtil.getScale());
		mAnimalAnimatePos[3][3] = mScaleUtil.getScreenHeight() - (int) (200 * mScaleUtil.getScale());
		mAnimalAnimatePos[3][4] = 0; // 旋转角度
		mAnimalAnimatePos[3][5] = -1; // 是否翻转
		mAnimalAnimatePos[3][6] = 1; // 是否翻转

		// 云
		mCloudPosX1 = -(int) (434 * mScaleUtil.getScale());
		mCloudPosX2 = mScaleUtil.getScreenWidth() + (int) (434 * mScaleUtil.getScale());
		mCloudMinY = 0;
		mCloudMaxY = mScaleUtil.getScreenHeight();
	}

	private void initHandler() {
		// The no-argument Handler binds to the looper of the thread that builds the view, and
		// handleMessage runs on that thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case WHAT_RANDOM_ANIMAL:
					randomAnimalAnimate();
					// Clouds are offered a restart on every tick, but each one only starts again
					// after its previous drift has ended.
					randomCloudAnimate();
					break;
				}

			};
		};
	}

	private void initViews() {
		mAnimalImageView = (ImageView) findViewById(R.id.imageview_animal);
		ImageView loginTopImageView = (ImageView) findViewById(R.id.imageview_login_top);
		ImageView loginBottomImageView_1 = (ImageView) findViewById(R.id.imageview_login_bottom_1);
		ImageView loginBottomImageView_2 = (ImageView) findViewById(R.id.imageview_login_bottom_2);

		mCloudImageViewLeft = (ImageView) findViewById(R.id.imageview_cloud_left);
		mCloudImageViewRight = (ImageView) findViewById(R.id.imageview_cloud_right);

		// Each image height is a design pixel size multiplied by the screen scale.
		ViewGroup.LayoutParams lp_loginTopImageView = loginTopImageView.getLayoutParams();
		lp_loginTopImageView.height = (int) (121 * mScaleUtil.getScale());
		loginTopImageView.setLayoutParams(lp_loginTopImageView);

		ViewGroup.LayoutParams lp_loginBottomImageView_1 = loginBottomImageView_1.getLayoutParams();
		lp_loginBottomImageView_1.height = (int) (194 * mScaleUtil.getScale());
		loginBottomImageView_1.setLayoutParams(lp_loginBottomImageView_1);

		ViewGroup.LayoutParams lp_loginBottomImageView_2 = loginBottomImageView_2.getLayoutParams();
		lp_loginBottomImageView_2.height = (int) (78 * mScaleUtil.getScale());
		loginBottomImageView_2.setLayoutParams(lp_loginBottomImageView_2);

		ViewGroup.LayoutParams lp_animal = mAnimalImageView.getLayoutParams();
		// The 122x160 size matches the offsets used in initAnimatePos.
		lp_animal.width = (int) (122 * mScaleUtil.getScale());
		lp_animal.height = (int) (160 * mScaleUtil.getScale());
		mAnimalImageView.setLayoutParams(lp_animal);

		ViewGroup.LayoutParams lp_mCloudImageViewLeft = mCloudImageViewLeft.getLayoutParams();
		lp_mCloudImageViewLeft.width = (int) (216 * mScaleUtil.getScale());
		lp_mCloudImageViewLeft.height = (int) (127 * mScaleUtil.getScale());
		mCloudImageViewLeft.setLayoutParams(lp_mCloudImageViewLeft);

		ViewGroup.LayoutParams lp_mCloudImageViewRight = mCloudImageViewRight.getLayoutParams();
		lp_mCloudImageViewRight.width = (int) (288 * mScaleUtil.getScale());
		lp_mCloudImageViewRight.height = (int) (168 * mScaleUtil.getScale());
		mCloudImageViewRight.setLayoutParams(lp_mCloudImageViewRight);

	}

	/**
	 * 随机产生动物起始坐标,及类型,并出现相应的动画
	 */
	private void randomAnimalAnimate() {
		if (mAnimalAnimateLock)
			return;
		// The sprite is made visible on the first tick that passes the lock.
		if (View.GONE == mAnimalImageView.getVisibility())
			mAnimalImageView.setVisibility(View.VISIBLE);
		mAnimalAnimateLock = true;
		// Right after construction the flag is false, so the first accepted tick makes the animal
		// appear.
		mAnimalJumpAppear = !mAnimalJumpAppear;
		if (mAnimalJumpAppear) {
			int animalType = new Random().nextInt(5);
			mAnimateIndex = new Random().nextInt(4);
			Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), mAnimalImage[animalType]);
			Matrix matrix = new Matrix();
			// preScale applies the flip before the rotation; row 2 (180 degrees, signs 1,1) simply
			// turns the animal upside down.
			matrix.setRotate(mAnimalAnimatePos[mAnimateIndex][4]);
			matrix.preScale(mAnimalAnimatePos[mAnimateIndex][5], mAnimalAnimatePos[mAnimateIndex][6]);
			// Builds a new bitmap with the matrix and filtering enabled; the ImageView shows it.
			Bitmap bitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix,
					true);
			mAnimalImageView.setImageBitmap(bitmap);
			Animation animation = new TranslateAnimation(mAnimalAnimatePos[mAnimateIndex][0],
					mAnimalAnimatePos[mAnimateIndex][2], mAnimalAnimatePos[mAnimateIndex][1],
					mAnimalAnimatePos[mAnimateIndex][3]);
			// Appearing takes 600 ms and leaving takes 500 ms, both slowing down toward the end.
			animation.setDuration(600);
			// fillAfter holds the sprite at its end point, so it stays out of view after the hide
			// animation.
			animation.setFillAfter(true);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Releases the lock so the next tick can move the animal.
					mAnimalAnimateLock = false;
				}
			});
			mAnimalImageView.startAnimation(animation);
		} else {
			// Swaps the from and to values of the saved row, so the animal leaves the way it came.
			Animation animation = new TranslateAnimation(mAnimalAnimatePos[mAnimateIndex][2],
					mAnimalAnimatePos[mAnimateIndex][0], mAnimalAnimatePos[mAnimateIndex][3],
					mAnimalAnimatePos[mAnimateIndex][1]);
			animation.setDuration(500);
			animation.setFillAfter(true);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mAnimalAnimateLock = false;
				}
			});
			mAnimalImageView.startAnimation(animation);
		}
	}

	private void randomCloudAnimate() {
		if (!mCloudLeftRunning) {
			mCloudLeftRunning = true;
			Random r = new Random();
			int startX = 0, endX = 0;
			// A 50/50 choice of drifting left-to-right or right-to-left.
			if (r.nextInt(2) == 0) {
				startX = mCloudPosX1;
				endX = mCloudPosX2;
			} else {
				startX = mCloudPosX2;
				endX = mCloudPosX1;
			}
			// Y is uniform in [min, max); with a 1280 px height and nextFloat 0.5 the cloud drifts
			// along y = 640.
			int startAndEndY = (int) ((mCloudMaxY - mCloudMinY) * r.nextFloat()) + mCloudMinY;
			final Animation animation = new TranslateAnimation(startX, endX, startAndEndY, startAndEndY);
			// The left cloud takes 50 to 60 seconds to cross; the right cloud takes 60 to 70.
			animation.setDuration(50000 + r.nextInt(10000));
			animation.setFillAfter(true);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Lets a later tick start a fresh drift for this cloud.
					mCloudLeftRunning = false;
				}
			});
			mCloudImageViewLeft.startAnimation(animation);
		}
		if (!mCloudRightRunning) {
			mCloudRightRunning = true;
			Random r = new Random();
			int startX = 0, endX = 0;
			if (r.nextInt(2) == 0) {
				startX = mCloudPosX1;
				endX = mCloudPosX2;
			} else {
				startX = mCloudPosX2;
				endX = mCloudPosX1;
			}
			int startAndEndY = (int) ((mCloudMaxY - mCloudMinY) * r.nextFloat()) + mCloudMinY;
			final Animation animation = new TranslateAnimation(startX, endX, startAndEndY, startAndEndY);
			animation.setDuration(60000 + r.nextInt(10000));
			animation.setFillAfter(true);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mCloudRightRunning = false;
				}
			});
			mCloudImageViewRight.startAnimation(animation);
		}
	}

	/**
	 * 开始动物动画-开启线程
	 */
	public void startAnimalAnimate() {
		// Each call starts a new thread; all of them share this flag and post to the same Handler.
		mAnimateThreadRunning = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				Random random = new Random();
				while (mAnimateThreadRunning) {
					try {
						// nextInt(5)+1 gives whole-second waits from 1 to 5 seconds.
						Thread.sleep((random.nextInt(5) + 1) * 1000);
						// Only a message is sent from here; all view work happens in
						// handleMessage.
						mHandler.sendEmptyMessage(WHAT_RANDOM_ANIMAL);
					} catch (InterruptedException e) {
						// An interrupt ends the loop instead of letting it continue.
						mAnimateThreadRunning = false;
					}
				}
			}
		}).start();
	}

	/**
	 * 停止动物动画-关闭线程
	 */
	public void stopAnimalAnimate() {
		// The loop checks this flag only after waking, so one more tick may still be posted.
		mAnimateThreadRunning = false;
	}

}
