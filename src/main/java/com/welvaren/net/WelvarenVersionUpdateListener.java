package com.welvaren.net;

/**
 * Callbacks of Welvaren.versionUpdate, called by UpdateManager on the caller's thread.
 */
public interface WelvarenVersionUpdateListener {
	public void onCancelForceUpdate();

	public void onCancelNormalUpdate();

	public void onCheckVersionFailure();

	public void onForceUpdateLoading();

	public void onNetWorkError();

	public void onNormalUpdateLoading();

	public void onNotNewVersion();

	public void onNotSDCard();

	public void onWelvarenException(WelvarenException e);
}
