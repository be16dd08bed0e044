/*
 * Helpers for intents: a flag extra telling the app not to reload weather, copying action, extras,
 * categories, type and data from one intent to another, document and document-tree picker intents
 * that start in primary storage, and speech recognition intents with a check for a handler.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.speech.RecognizerIntent;

public class IntentUtils {
    /** A boolean extra: the intent opens the app on weather that was just loaded, so no reload is needed. */
    public static final String EXTRA_SUPPRESS_WEATHER_RELOAD = "suppressWeatherReload";

    /**
     * A missing extra counts as false.
     */
    public static boolean suppressesWeatherReload(Intent intent) {
        return intent.getBooleanExtra(EXTRA_SUPPRESS_WEATHER_RELOAD, false);
    }


    /**
     * Merges into copyTo instead of replacing it: its own extras and categories remain unless the
     * source has extras with the same keys.
     */
    public static void copyIntentData(Intent copyFrom, Intent copyTo) {
        // Copy everything we possibly could from the original intent
        if (copyFrom.getAction() != null) {
            copyTo.setAction(copyFrom.getAction());
        }
        if (copyFrom.getExtras() != null) {
            // putExtras with an Intent argument copies that intent's extras into this one.
            copyTo.putExtras(copyFrom);
        }
        if (copyFrom.getCategories() != null) {
            for (String category : copyFrom.getCategories()) {
                copyTo.addCategory(category);
            }
        }
        if (copyFrom.getType() != null) {
            copyTo.setType(copyFrom.getType());
        }
        if (copyFrom.getData() != null) {
            // setData alone would clear the type set above.
            copyTo.setDataAndType(copyFrom.getData(), copyFrom.getType());
        }
    }

    public static Intent createOpenDocumentIntent() {
        Intent openDocument = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        openDocument.addCategory(Intent.CATEGORY_OPENABLE);
        openDocument.setType("*/*");
        Bundle args = new Bundle();
        args.putStringArray(Intent.EXTRA_MIME_TYPES, new
                String[]{"application/*", "image/*"});
        openDocument.putExtras(args);
        return openDocument;
    }

    public static Intent createOpenDocumentTreeIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The same API 26 check guards both the URI and the extra, so older versions open the
        // picker with no initial location.
        Uri initialUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Uri.parse("content://com.android.externalstorage.documents/root/primary") : null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }
        // Asks for write access, and from KitKat on for persistable access too, so a granted tree
        // can be kept with takePersistableUriPermission.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        return intent;
    }

    /**
     * Returns the initial document tree Uri of the primary storage volume, falling back to the
     * root of the primary storage.
     *
     * @return [Uri]
     */
    public static Uri getInitialDocumentTreeUri(Context context) {
        // Used unchanged below Android 10, or when the volume's intent has no initial URI.
        Uri initialUri = Uri.parse("content://com.android.externalstorage.documents/root/primary"); // Default fallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume primaryVol = sm.getPrimaryStorageVolume();
            // The primary volume builds its own tree intent, and that intent's initial-URI extra
            // is used when it is present.
            Intent tmpIntent = primaryVol.createOpenDocumentTreeIntent();
            if(tmpIntent.hasExtra(DocumentsContract.EXTRA_INITIAL_URI))
            {
                initialUri = tmpIntent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
            }
        }
        return initialUri;
    }

    public static Intent createSpeechRecognitionIntent() {
        // Uses the free-form language model; no language or prompt is set.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        return intent;
    }

    public static boolean isSpeechRecognitionAvailable(Context context) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // resolveActivity gives null when no installed activity handles the speech action, which
        // yields false.
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }

}
