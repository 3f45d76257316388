/*
 * Moves files into and out of the app around a Unity player. Each incoming ACTION_VIEW intent is
 * copied under a unique name into a ShadowStateSnapshots folder in the app's external files
 * directory. That name is both stored in a static field and sent to a Unity object, so Unity can
 * react to the message or poll shadowStateGetAndClearLastReceivedZipFileName. Outgoing files are
 * offered through a FileProvider URI in a share chooser, and the activity finishes as soon as an
 * intent is handled.
 */
package com.vallalix.shadowstate;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

public class ShadowStateFileSharingHandler extends Activity
{
    // Private -------------------------------------------------------------------------------------------------------------------------------------
    private static final String kShadowStateFileSharingHandlerGameObject = "ShadowStateFileSharingHandler";
    private static final String kShadowStateFileSharingHandlerMethod = "DidReceiveSharedFile";
    private static final String kShadowStateSnapshotSubDirectory = "ShadowStateSnapshots";
    /**
     * Shared between the intent handler and Unity-side polling; writes hold the class lock, which
     * the synchronized static getter also takes.
     */
    private static String shadowStateLastReceivedFileName = "";

    // Public --------------------------------------------------------------------------------------------------------------------------------------
    static public void ShadowStateShareFileWithPath(String filePath)
    {
        Activity currentActivity = com.unity3d.player.UnityPlayer.currentActivity;
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("application/octet-stream");

        // The authority must match a FileProvider registered with this package name plus that
        // suffix, and the file must lie in a path it exposes, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(currentActivity, currentActivity.getPackageName() + ".shadowstate.fileprovider", new File(filePath));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the app picked in the chooser read the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        currentActivity.startActivity(Intent.createChooser(shareIntent, "Share File"));
    }

    static synchronized public String shadowStateGetAndClearLastReceivedZipFileName()
    {
        // Clearing on read hands each received name out once; "" means nothing new has arrived.
        String receivedFileName = shadowStateLastReceivedFileName;
        shadowStateLastReceivedFileName = "";
        return receivedFileName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            handleIntent(intent);
        }
        // After a first launch the Unity activity is started whether or not a file was saved, so
        // the user lands in the game.
        Intent mainIntent = new Intent(this, com.unity3d.player.UnityPlayerActivity.class);
        startActivity(mainIntent);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            handleIntent(intent);
        }
        // On a repeated intent the Unity activity is not started again; this activity just closes.
        finish();
    }

    private void handleIntent(Intent intent)
    {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            Uri data = intent.getData();
            if (data != null)
            {
                String savedFileName = saveFileToSnapshotsDirectory(data);
                if (savedFileName != null)
                {
                    synchronized (ShadowStateFileSharingHandler.class)
                    {
                        shadowStateLastReceivedFileName = savedFileName;
                    }
                    com.unity3d.player.UnityPlayer.UnitySendMessage(kShadowStateFileSharingHandlerGameObject, kShadowStateFileSharingHandlerMethod, savedFileName);
                }
            }
        }
    }

    private String getFileName(Uri uri)
    {
        String result = null;
        // For content URIs the provider's display name is preferred; other schemes or a missing
        // column fall back to the last segment of the URI path.
        if (uri.getScheme().equals("content"))
        {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null))
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0)
                    {
                        result = cursor.getString(index);
                    }
                }
            }
        }
        if (result == null)
        {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1)
            {
                result = result.substring(cut + 1);
            }
        }
        if (result != null)
        {
            // Strips any directory part, including backslash separators, so a name like "a\b.zip"
            // becomes "b.zip" and cannot point into another folder.
            int separator = Math.max(result.lastIndexOf('/'), result.lastIndexOf('\\'));
            if (separator != -1)
            {
                result = result.substring(separator + 1);
            }
        }
        return result;
    }

    private String saveFileToSnapshotsDirectory(Uri uri)
    {
        ContentResolver resolver = getContentResolver();
        String originalFileName = getFileName(uri);
        File appExternalDir       = getExternalFilesDir(null);
        File shadowStateSubDirFile = new File(appExternalDir, kShadowStateSnapshotSubDirectory);
        if (!shadowStateSubDirFile.exists())
        {
            shadowStateSubDirFile.mkdirs();
        }
        String baseName = originalFileName;
        String extension = "";
        int extensionIndex = originalFileName.lastIndexOf('.');
        // Requiring an index above zero keeps a leading-dot name like ".save" whole as the base,
        // with no extension.
        if (extensionIndex > 0)
        {
            baseName = originalFileName.substring(0, extensionIndex);
            extension = originalFileName.substring(extensionIndex);
        }
        String fileName = originalFileName;
        File file = new File(shadowStateSubDirFile, fileName);
        int counter = 1;
        // Picks the first free name by numbering before the extension: if "save.zip" exists it
        // tries "save_1.zip", then "save_2.zip", and so on.
        while (file.exists())
        {
            fileName = String.format("%s_%d%s", baseName, counter, extension);
            file = new File(shadowStateSubDirFile, fileName);
            counter++;
        }
        try
        {
            String basePath = shadowStateSubDirFile.getCanonicalPath() + File.separator;
            // Rejects any name whose canonical path leaves the snapshot folder, such as "..",
            // before anything is written.
            if (!file.getCanonicalPath().startsWith(basePath))
            {
                return null;
            }
        }
        catch (java.io.IOException exception)
        {
            return null;
        }
        try (java.io.InputStream inputStream = resolver.openInputStream(uri);
             java.io.OutputStream outputStream = new FileOutputStream(file))
        {
            if (inputStream == null)
            {
                // Removes the empty file the output stream already created when the provider
                // yields no input stream.
                file.delete();
                return null;
            }
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) > 0)
            {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        catch (Exception exception)
        {
            // Drops a partially written copy, so no incomplete file keeps a name that the
            // numbering loop would skip next time.
            file.delete();
            return null;
        }
        // Returns the bare name, not the full path; this is what gets stored and sent to Unity.
        return fileName;
    }
}
