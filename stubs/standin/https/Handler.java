/*
 * Stand-in route to the Google Drive REST server (the cloud service is not rebuilt here): with
 * -Djava.protocol.handler.pkgs=standin the JVM opens https: addresses through this handler, which
 * sends those of www.googleapis.com as plain HTTP to the DriveStandIn that -Dstandin.drive=HOST:PORT
 * names. No other https: host can be reached in such a run.
 */
package standin.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String drive = System.getProperty("standin.drive");
        if (drive == null || !url.getHost().equals("www.googleapis.com")) {
            throw new IOException("Only the Drive stand-in is reachable in this run, not " + url);
        }
        return new URL("http://" + drive + url.getFile()).openConnection();
    }
}
