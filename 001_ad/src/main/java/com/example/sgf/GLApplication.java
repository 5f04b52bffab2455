/*
 * Base class for a GL-driven app. Subclasses supply the lifecycle, rendering, input and
 * function-queue callbacks, and this class holds the view size, a bit-flag word and, in a static
 * field, the most recently constructed instance. abortWithMessage shows a blocking dialog on the
 * UI thread and sets the abort flag. executeMainThreadFunctionQueue posts work to the main looper,
 * which then calls invokeFunctionQueueOnMainThread on the current instance.
 */
package com.example.sgf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public abstract class GLApplication {
	
	/* flags */
	public static final int GLAPP_FLAG_ABORT	= 1 << 2;
	
	/* touch event codes */
	public static final int TOUCH_EVENT_BEGAN		= 0;
	public static final int TOUCH_EVENT_MOVED		= 1;
	public static final int TOUCH_EVENT_ENDED		= 2;
	public static final int TOUCH_EVENT_CANCELLED	= 3;
	
	public int flags;
	public int viewWidth;
	public int viewHeight;
	public EglState platform;
	
	/**
	 * Volatile, so a write on one thread is seen on other threads without locking.
	 */
	public volatile boolean functionQueueInterruptRequested;
	
	private final Handler mainHandler;
	
	/* sole instance pointer */
	
	private static GLApplication instance;
	
	public GLApplication() {
		flags			= 0;
		viewWidth		= 0;
		viewHeight		= 0;
		platform		= new EglState();
		functionQueueInterruptRequested = false;
		// Each construction replaces the static instance, so the static helpers act on the newest
		// object.
		instance		= this;
		// Bound to the main looper, so posted runnables run on the UI thread whichever thread
		// posts them.
		mainHandler = new Handler(Looper.getMainLooper());
	}
	
	public boolean hasAsync() { return false; }
	
	public boolean isFunctionQueueInterruptRequested() { return functionQueueInterruptRequested; }
	
	/* Abstract Methods */
	
	public abstract void initialize();
	public abstract void destroy();
	public abstract void async();
	public abstract void rendering();
	public abstract void resize(int width, int height, boolean showStatusModel);
	public abstract void doEvent(int event);
	public abstract void onTouchEvent(int action, long timestamp, int[] points, int count);
	public abstract void cancelAllTouches(long timestamp);
	public abstract void invokeFunctionQueueOnMainThread();
	public abstract void invokeFunctionQueueOnGLThread();
	
	/* Static Methods */
	
	static GLApplication peekInstance() {
		return instance;
	}
	
	public static GLApplication instance() {
		return instance;
	}
	
	public static void abortWithMessage(final GLApplication owner, final String message)
	{
		final EglState state = owner.platform;
		
		final Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder	builder = new AlertDialog.Builder(state.context);
				builder.setTitle("");
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setPositiveButton
						(
								"OK",
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										Activity	activity = (Activity)state.context;
										activity.finish();
									}
								}
						);
				builder.show();
			}
		};
		
		// state.context must be an Activity, or this cast throws ClassCastException.
		final Activity activity = (Activity)state.context;
		activity.runOnUiThread(runnable);
		
		// The flag is set right after posting, so isAbort is already true before the dialog
		// appears.
		owner.flags |= GLAPP_FLAG_ABORT;
	}
	public boolean isAbort()
	{
		return (flags & GLAPP_FLAG_ABORT)!=0;
	}
	
	private final static class InvokeRunnable implements Runnable {
		@Override
		public void run()
		{
			// Looks up the instance when the runnable runs, not when it is posted.
			peekInstance().invokeFunctionQueueOnMainThread();
		}
	}
	
	public static void executeMainThreadFunctionQueue()
	{
		// Throws NullPointerException if no instance has been constructed yet; each call posts a
		// separate run.
		instance.mainHandler.post(new InvokeRunnable());
	}
	
}
