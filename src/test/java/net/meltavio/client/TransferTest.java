package net.meltavio.client;

import static net.meltavio.client.BridgeTest.assertError;
import static net.meltavio.client.BridgeTest.assertOk;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.WebView;

import devicestorage.FolderDocumentsProvider;
import remotedesk.RemoteDeskServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private RemoteDeskServer server;
    private FolderDocumentsProvider storage;
    private MainActivity activity;
    private WebView main;

    @Before
    public void start() throws Exception {
        server = new RemoteDeskServer();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        storage = Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get();
        activity = Robolectric.setupActivity(MainActivity.class);
        main = activity.findViewById(R.id.my_web_view);
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void downloadIntoTheChosenFolder() throws Exception {
        server.putFile("a.txt", "hello".getBytes());
        String id = Page.send(activity.getJavaScriptInterface(), "getDownloadPath");
        pick(Intent.ACTION_OPEN_DOCUMENT_TREE, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT_ID)));
        String path = Page.answer(main, id).getJSONObject("result").getString("path");
        assertTrue(path.endsWith("/"));

        assertOk(Page.request(activity, "downloadFile", server.url() + "a.txt", path + "a.txt"));
        assertEquals("hello", new String(Files.readAllBytes(new File(storage.folder(), "a.txt").toPath())));
        assertError("Download error: 404", Page.request(activity, "downloadFile", server.url() + "b.txt", path + "b.txt"));
        assertEquals(1, storage.folder().list().length);
    }

    @Test
    public void canceledPickersAnswerCanceled() throws Exception {
        String id = Page.send(activity.getJavaScriptInterface(), "getDownloadPath");
        pick(Intent.ACTION_OPEN_DOCUMENT_TREE, Activity.RESULT_CANCELED, null);
        assertError("Canceled.", Page.answer(main, id));
        id = Page.send(activity.getJavaScriptInterface(), "getUploadFiles");
        pick(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null);
        assertError("Canceled.", Page.answer(main, id));
    }

    @Test
    public void uploadChosenDocuments() throws Exception {
        storage.folder().mkdirs();
        Files.write(new File(storage.folder(), "u1.txt").toPath(), "first".getBytes());
        Files.write(new File(storage.folder(), "u2.txt").toPath(), "second".getBytes());
        Uri u1 = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "root/u1.txt");
        Uri u2 = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "root/u2.txt");
        ClipData picked = ClipData.newRawUri(null, u1);
        picked.addItem(new ClipData.Item(u2));

        String id = Page.send(activity.getJavaScriptInterface(), "getUploadFiles");
        Intent data = new Intent();
        data.setClipData(picked);
        pick(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, data);
        JSONArray files = Page.answer(main, id).getJSONObject("result").getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals(u1.toString(), files.getString(0));
        assertEquals(u2.toString(), files.getString(1));

        assertOk(Page.request(activity, "uploadFile", files.getString(1), server.url() + "upload"));
        assertEquals("second", new String(server.uploaded("u2.txt")));
        assertError("Upload error: 404", Page.request(activity, "uploadFile", files.getString(0), server.url() + "elsewhere"));
        assertNull(server.uploaded("u1.txt"));
    }

    /** Answers the system picker that the app started with this action. */
    private void pick(String action, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (!action.equals(started.intent.getAction()));
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }
}
