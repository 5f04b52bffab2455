package com.example.sgf;

/** Runs GLApplication.async on a second EGL context shared with the render thread's context. */
public class AsyncRenderThread extends Thread
{
    private final GLApplication application;

    public AsyncRenderThread(GLApplication app) {

        application = app;
    }

    @Override
    public void run() {
        // Started only after initialize, so the parent context already exists.
        EglSurfaceManager parent = application.platform.surfaceManager;
        // shared context Created
        EglSurfaceManager surface = new EglSurfaceManager(application.platform.displayManager);
        surface.createContext(parent.getContext());
        // The result of makeCurrent is not checked.
        surface.makeCurrent();

        // The shared context is released and destroyed only after async returns.
        application.async();

        surface.releaseThread();
        surface.destroy();
    }
}
