// STAND-IN for a cloud print client library (called under obfuscated names), whose service is
// gone. It does the work on files: each printer is a folder under the spool directory (system
// property "print.spool.dir", default <java.io.tmpdir>/print-spool), and a submitted job is the
// PDF copied into its printer's folder.
package a.a.a.a;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.json.JSONException;

import printer.client.api.model.PrintJob;

public class a_2 {
    private String authToken;

    private static File spool() {
        return new File(System.getProperty("print.spool.dir",
                new File(System.getProperty("java.io.tmpdir"), "print-spool").getPath()));
    }

    // Password login is not offered by the stand-in: it signs in with a token only.
    public boolean a(String email, String password, String service, String source, String captcha) {
        return false;
    }

    public void a(String token, HttpClient client) {
        authToken = token;
    }

    // Printers whose id contains query (all when null).
    public List a(String query, String connectionStatus)
            throws ClientProtocolException, IOException, JSONException {
        if (authToken == null) {
            throw new IOException("not signed in");
        }
        List printers = new ArrayList();
        File[] dirs = spool().listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory() && (query == null || dir.getName().contains(query))) {
                    printers.add(new PrintJob(dir.getName(), dir.getName()));
                }
            }
        }
        return printers;
    }

    // Only PDF is accepted; the job is written as <time>-<file name>.pdf in the printer's folder.
    public boolean a(PrintJob printer, File file, String contentType, String title)
            throws ClientProtocolException, IOException, JSONException {
        if (authToken == null) {
            throw new IOException("not signed in");
        }
        File dir = new File(spool(), printer.getId());
        if (!dir.isDirectory()) {
            throw new IOException("no such printer: " + printer.getId());
        }
        if (!"application/pdf".equals(contentType)) {
            return false;
        }
        Files.copy(file.toPath(), new File(dir, System.currentTimeMillis() + "-" + file.getName() + ".pdf").toPath());
        return true;
    }
}
