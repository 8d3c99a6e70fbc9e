package com.dallaria.httpapi.proc;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue that the screens share.
 */
public class RequestManager {
	private static RequestManager instance;

	private final Context mContext;
	private RequestQueue mRequestQueue;

	private RequestManager(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Makes the manager on first use; later calls keep it, and its queue, as they are.
	 */
	public static synchronized void init(Context context) {
		if (instance == null)
			instance = new RequestManager(context);
	}

	public static synchronized RequestManager getInstance() {
		if (instance == null)
			throw new IllegalStateException("RequestManager.init() was not called");
		return instance;
	}

	/**
	 * Starts the queue on the given stack. The queue is made once: requests that other screens
	 * still hold go on running on it, so a later stack does not replace it.
	 */
	public synchronized void setHttpStack(HttpStack stack) {
		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(mContext, stack);
	}

	public synchronized RequestQueue getRequestQueue() {
		if (mRequestQueue == null)
			setHttpStack(new NfOkHttpStack());
		return mRequestQueue;
	}
}
