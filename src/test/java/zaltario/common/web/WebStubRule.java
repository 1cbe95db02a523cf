package zaltario.common.web;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import zaltario.common.AppScreens;

/** Starts the web stand-in on a free port, points the app at it, and runs AsyncTask work at once. */
public class WebStubRule extends ExternalResource {
    private HttpServer server;

    @Override
    protected void before() throws Exception {
        server = AppScreens.startWebStub();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Override
    protected void after() {
        AppScreens.stopWebStub(server);
    }
}
