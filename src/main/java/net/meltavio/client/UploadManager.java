/*
 * Lets the page pick documents through the system's open-documents picker, and uploads one
 * document per call as a multipart POST on a new thread. openFilesChooser stores the caller's
 * FilesChooserResult in curresult and asks PermissionsManager for read permission. On a grant it
 * launches the picker, and the launcher registered in the constructor hands back the chosen URIs
 * as strings or reports a cancel. upload takes such a URI string and a target URL and runs an
 * UploadTask, whose callbacks fire on that thread. registerForActivityResult must be called before
 * the activity reaches STARTED, so this object has to be built early in the activity's life.
 */
package net.meltavio.client;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.CookieManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Picks documents through the Storage Access Framework and uploads them by HTTP POST on background
 * threads. Only one files chooser request is tracked at a time.
 */
public class UploadManager {

    private final MainActivity mainActivity;
    /**
     * The pending chooser request. A second openFilesChooser call replaces it, so only the latest
     * caller is answered. It is set back to null once answered, so a late or repeated result is
     * dropped.
     */
    private FilesChooserResult curresult = null;
    private final ActivityResultLauncher<String[]> filesChooserResultLauncher;

    public UploadManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        filesChooserResultLauncher = mainActivity.registerForActivityResult(
            new ActivityResultContracts.OpenMultipleDocuments(),
            uris -> {
                // As in DownloadManager, the request is cleared before the callback runs.
                FilesChooserResult curresult = this.curresult;
                // With no request pending, the picked URIs are ignored.
                if(curresult == null) return;
                this.curresult = null;
                // A canceled picker gives an empty list.
                if (uris.isEmpty()) {
                    curresult.canceled();
                    return;
                }
                // Each URI is passed on in its string form, so two picked documents give a
                // two-element array; upload() parses such a string back with Uri.parse.
                String[] path = new String[uris.size()];
                for (int i = 0; i < path.length; i++) {
                    path[i] = uris.get(i).toString();
                }
                curresult.accepted(path);
            }
        );
    }

    public void openFilesChooser(FilesChooserResult result) {
        // The request is stored before asking for permission, so both the picker callback and the
        // denied branch below find it in the field.
        this.curresult = result;
        mainActivity.getPermissionsManager().readPermission(new PermissionsManager.Result() {
            @Override
            public void granted() {
                filesChooserResultLauncher.launch(new String[] {"*/*"});
            }

            @Override
            public void denied() {
                FilesChooserResult result = curresult;
                // Answers only a request that is still pending, and clears the field first, so the
                // launcher callback cannot answer it a second time.
                if(curresult != null) {
                    curresult = null;
                    result.canceled();
                }
            }
        });
    }

    /**
     * Each call starts its own thread and returns at once, so several uploads can run together.
     * path is a URI string as produced by the chooser.
     */
    public void upload(String path, String url, UploadResult result) {
        Thread t = new Thread(new UploadTask(mainActivity, path, url, result));
        t.start();
    }


    /**
     * Answered at most once per openFilesChooser call: canceled on denial or an empty selection,
     * accepted with one URI string per picked document.
     */
    interface FilesChooserResult {
        void canceled();
        void accepted(String[] path);
    }


    /**
     * Called on the upload thread, not the main thread: complete only on HTTP 200, error with the
     * status code or the exception text.
     */
    interface UploadResult {
        void complete();
        void error(String msg);
    }


    /**
     * Sends the document as the part "file" of a multipart/form-data POST; only HTTP 200 counts as
     * complete.
     */
    static class UploadTask implements Runnable {
        private final MainActivity mainActivity;
        private final String path;
        private final String requestURL;
        private final UploadResult result;

        public UploadTask(MainActivity mainActivity, String path, String requestURL, UploadResult result) {
            this.mainActivity = mainActivity;
            this.path = path;
            this.requestURL = requestURL;
            this.result = result;
        }

        @Override
        public void run() {
            HttpURLConnection httpConn = null;
            try {
                Uri uri = Uri.parse(path);
                // The URI's last path segment is the fallback name when the query gives no cursor
                // or no row.
                String fileName = uri.getLastPathSegment();
                Cursor cursor = mainActivity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null);
                if (cursor != null) {
                    try {
                        // Only the first row's DISPLAY_NAME is used.
                        if (cursor.moveToFirst()) {
                            fileName = cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }

                // The boundary is made per upload from the current time in milliseconds, and the
                // same string must appear in the header and in both delimiters of the body.
                String boundary = "----MeltavioBoundary" + System.currentTimeMillis();
                URL url = new URL(requestURL);
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setUseCaches(false);
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);
                httpConn.setRequestMethod("POST");
                // Sends the WebView's cookies for this URL, as a download does.
                String cookie = CookieManager.getInstance().getCookie(requestURL);
                httpConn.setRequestProperty("cookie", cookie);
                httpConn.setRequestProperty("User-Agent", "");
                httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // The path is a content URI, so the document is opened through the
                // ContentResolver; a null stream becomes an error reported below.
                InputStream inputStream = mainActivity.getContentResolver().openInputStream(uri);
                if (inputStream == null) {
                    throw new Exception("File " + path + " not opened.");
                }
                OutputStream outputStream = httpConn.getOutputStream();
                try {
                    // The body is a single part named file: this header, then the raw bytes, then
                    // the closing delimiter. For a document named report.pdf, the header carries
                    // filename="report.pdf" and the octet-stream type.
                    outputStream.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                            + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    int bytesRead;
                    // Copies in 16384-byte chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[16384];
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    // The trailing "--" after the boundary marks the end of the multipart body.
                    outputStream.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                } finally {
                    // Both streams are closed even when the copy throws, and the body is closed
                    // before the response code is read.
                    outputStream.close();
                    inputStream.close();
                }

                // Any status other than 200 is an error; for example, 500 gives "Upload error:
                // 500".
                int responseCode = httpConn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    result.complete();
                } else {
                    result.error("Upload error: " + responseCode);
                }
            } catch (Exception e) {
                // A bad URL, a document that cannot be opened or a network failure all end here,
                // reported as the exception's toString, so nothing is thrown out of the thread.
                result.error(e.toString());
            } finally {
                // The connection is released on every path, once it was opened.
                if (httpConn != null) httpConn.disconnect();
            }
        }
    }
}
