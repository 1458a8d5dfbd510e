/*
 * Runs in three AsyncTask steps: onPreExecute on the main thread puts a new dialog into the shared
 * Guts.dialog field and starts the delayed ad; doInBackground copies both assets off the main
 * thread; onPostExecute, back on the main thread, installs the files only when both copies
 * succeeded. Guts owns the dialog and the install calls, and this class only reads its assets and
 * writes the two files.
 */
package skydiving.minecraftmod.minecraftpe;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the mod script and the texture pack from the assets to external storage, where the
 * launcher can read them, and then hands both to it through Guts. The progress dialog and the
 * delayed ad run meanwhile.
 */
public class AsyncHandler extends AsyncTask<Void, Void, Boolean> {

    public static final String SCRIPT = "script.js";
    public static final String TEXTUREPACK = "texturepack.zip";

    private final Guts guts;
    private final File script, texturepack;

    public AsyncHandler(Guts guts) {
        this.guts = guts;
        File dir = Environment.getExternalStorageDirectory();
        this.script = new File(dir, SCRIPT);
        this.texturepack = new File(dir, TEXTUREPACK);
    }

    @Override protected void onPreExecute() {
        guts.dialog = new ProgressDialog(guts);
        guts.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        guts.dialog.setMax(100);
        guts.dialog.show();
        guts.retrdedAd();
    }

    @Override protected Boolean doInBackground(Void... params) {
        try {
            copyAsset(SCRIPT, script);
            // The script is copied first, so if it fails the texture pack is not copied at all.
            copyAsset(TEXTUREPACK, texturepack);
            return true;
        }
        catch (IOException e) {
            Log.e("AsyncHandler", "could not copy the mod", e);
            return false;
        }
    }

    private void copyAsset(String name, File file) throws IOException {
        InputStream in = guts.getAssets().open(name);
        try {
            Guts.writeBytesToFile(in, file);
        }
        finally {
            // Closing in finally also covers a write that throws.
            in.close();
        }
    }

    @Override protected void onPostExecute(Boolean copied) {
        // A false result installs neither file, even when only the pack copy failed and the script
        // was already copied.
        if (copied) {
            guts.installScript(script);
            guts.installTexturepack(texturepack);
        }
    }
}
