/*
 * Lets the user pick a storage folder with the system document-tree picker, then downloads a URL
 * into a new file in that folder on a background thread. openDirectoryChooser stores the caller's
 * callback in curresult, asks MainActivity's permissions manager for write permission, then
 * launches the picker. The launcher registered in the constructor passes the chosen tree URI, or a
 * cancellation, to that stored callback and clears it. download expects a path made of a tree URI,
 * a '/', and a file name, and hands it with the URL to a DownloadTask, which reports through
 * DownloadResult on its own thread.
 */
package net.meltavio.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.documentfile.provider.DocumentFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {

    private final MainActivity mainActivity;
    private DirectoryChooserResult curresult = null;
    private final ActivityResultLauncher<Intent> directoryChooserResultLauncher;

    /**
     * Activity-result launchers have to be registered before the activity reaches the started
     * state, so this object must be built early in MainActivity's creation.
     */
    public DownloadManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        directoryChooserResultLauncher = mainActivity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The field is read and cleared before the callback runs, so a callback that opens
                // the chooser again installs a new callback that is not wiped out afterwards; a
                // result with no pending callback is dropped.
                DirectoryChooserResult curresult = this.curresult;
                if(curresult == null) return;
                this.curresult = null;
                // Only RESULT_OK with an intent carrying a non-null URI counts as accepted; a back
                // press, a missing intent or a missing URI all report canceled.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    if(uri!=null)
                        curresult.accepted(uri.toString());
                    else
                        curresult.canceled();
                } else {
                    curresult.canceled();
                }
            }
        );
    }

    /**
     * Only one callback is pending at a time; a second call before the picker returns replaces the
     * first, which then never hears back.
     */
    public void openDirectoryChooser(DirectoryChooserResult result) {
        this.curresult = result;
        mainActivity.getPermissionsManager().writePermission(new PermissionsManager.Result() {
            @Override
            public void granted() {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                directoryChooserResultLauncher.launch(intent);
            }

            @Override
            public void denied() {
                // Clears the field before calling canceled, matching the launcher callback, so a
                // callback that retries starts from a clean state.
                DirectoryChooserResult result = curresult;
                if(curresult != null) {
                    curresult = null;
                    result.canceled();
                }
            }
        });
    }


    /**
     * Each call starts its own unpooled thread with no limit on concurrent downloads, and the
     * DownloadResult callbacks run on that thread rather than the UI thread.
     */
    public void download(String requestURL, String path, DownloadResult result) {
        Thread t = new Thread(new DownloadTask(mainActivity, requestURL, path, result));
        t.start();
    }


    interface DirectoryChooserResult {
        void accepted(String path);
        void canceled();
    }


    interface DownloadResult {
        void complete();
        void error(String msg);
    }


    static class DownloadTask implements Runnable {
        /**
         * The connection and created file are fields so the catch and finally blocks in run can
         * reach whatever was opened before a failure.
         */
        private HttpURLConnection httpConn = null;
        private DocumentFile dfCreate = null;
        private final MainActivity mainActivity;
        private final String requestURL;
        private final String path;
        private final DownloadResult result;

        public DownloadTask(MainActivity mainActivity, String requestURL, String path, DownloadResult result) {
            this.mainActivity = mainActivity;
            this.requestURL = requestURL;
            this.path = path;
            this.result = result;
        }

        @Override
        public void run() {
            try {
                int index = path.lastIndexOf('/');
                String treeUriString = path.substring(0, index);
                String fileName = path.substring(index + 1);

                Uri treeUri = Uri.parse(treeUriString);
                DocumentFile dfTree = DocumentFile.fromTreeUri(mainActivity, treeUri);
                URL url = new URL(requestURL);
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setUseCaches(false);
                httpConn.setDoOutput(false); // indicates GET method
                httpConn.setDoInput(true);
                // Sends the WebView's cookies for this URL so the server sees the same session as
                // the page that offered the download.
                String cookie = CookieManager.getInstance().getCookie(requestURL);
                httpConn.setRequestProperty("cookie", cookie);
                httpConn.setRequestProperty("User-Agent", "");
                httpConn.connect();

                int responseCode = httpConn.getResponseCode();
                // Only 200 is treated as success; any other code, e.g. 404, reports "Download
                // error: 404" without creating a file.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The file is created only after a 200, so a failed response leaves nothing in
                    // the folder.
                    dfCreate = dfTree.createFile("*/*", fileName);
                    if(dfCreate == null) {
                        throw new Exception("File " + fileName +  " not created.");
                    }

                    OutputStream outputStream = mainActivity.getContentResolver().openOutputStream(dfCreate.getUri());
                    if(outputStream == null) {
                        throw new Exception("File " + fileName +  " not opened.");
                    }

                    InputStream inputStream = httpConn.getInputStream();
                    try {
                        int bytesRead;
                        byte[] buffer = new byte[16384];
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }
                    finally {
                        outputStream.close();
                        inputStream.close();
                    }
                    result.complete();
                } else {
                    result.error("Download error: " + responseCode);
                }
            } catch (Exception e) {
                try {
                    // remove the partially written file
                    if(dfCreate != null)
                        dfCreate.delete();
                }
                catch (Exception e1) { e1.printStackTrace(); }
                result.error(e.toString());
            } finally {
                try {
                    if(httpConn!=null) httpConn.disconnect();
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        }
    }
}
