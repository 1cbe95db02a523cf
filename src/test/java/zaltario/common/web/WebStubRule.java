package zaltario.common.web;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import zaltario.webstub.WebStub;

/** Starts the web stand-in on a free port, points the app at it, and runs AsyncTask work at once. */
public class WebStubRule extends ExternalResource {
    private HttpServer server;

    @Override
    protected void before() throws Exception {
        server = WebStub.start(0);
        System.setProperty("zaltaRio.webBase", "http://127.0.0.1:" + server.getAddress().getPort());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Override
    protected void after() {
        System.clearProperty("zaltaRio.webBase");
        server.stop(0);
    }
}
