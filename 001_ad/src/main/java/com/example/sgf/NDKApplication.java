/*
 * Implements every abstract callback of GLApplication in native code, so the Java helpers in the
 * base class end up driving the native side.
 */
package com.example.sgf;

public class NDKApplication extends GLApplication {
	
	/* Native Methods */
	
	@Override
	public native void initialize();
	@Override
	public native void destroy();
	@Override
	public native void async();
	@Override
	public native void rendering();
	@Override
	public native void resize(int width, int height, boolean showStatusModel);
	@Override
	public native void doEvent(int event);
	@Override
	public native void onTouchEvent(int action, long timestamp, int[] points, int count);
	@Override
	public native void cancelAllTouches(long timestamp);
	@Override
	public native void invokeFunctionQueueOnMainThread();
	@Override
	public native void invokeFunctionQueueOnGLThread();
	
	/**
	 * Static, so it can be called without an application instance.
	 */
	public static native void sendAppLog(String logstr);
}
