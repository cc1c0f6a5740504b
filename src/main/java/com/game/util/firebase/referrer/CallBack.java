package com.game.util.firebase.referrer;

/** The result of Manager.getReferrer: the install referrer, or why there is none. */
public interface CallBack {

	void onSuccess(String referrer);

	void onError(String error);
}
