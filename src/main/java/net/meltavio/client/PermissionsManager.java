/*
 * Asks on behalf of MainActivity for storage and notification permissions and reports each answer
 * through a Result callback. The constructor registers one permission launcher, whose callback
 * answers the Result held in curresult. Each request method either answers at once or stores its
 * Result there and launches the system prompt.
 */
package net.meltavio.client;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

public class PermissionsManager {
    private final MainActivity mainActivity;
    private Result curresult = null;
    private ActivityResultLauncher<Intent> storagePermissionResultLauncher;
    /**
     * Registers the launcher here, so the manager must be built while MainActivity can still
     * register for results, before the activity is started.
     */
    public PermissionsManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.requestPermissionLauncher = mainActivity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            // The pending Result is cleared before it is called, so a callback that starts another
            // request can store its own. Only one request is held at a time: a second request made
            // before the first answer replaces the first Result, which is then never called.
            if(curresult != null) {
                Result curresult = this.curresult;
                this.curresult = null;
                if (isGranted) {
                    curresult.granted();
                } else {
                    curresult.denied();
                }
            }
        });
    }

    interface Result {
        public void granted();
        public void denied();
    }

    private ActivityResultLauncher<String> requestPermissionLauncher;

    public void writePermission(Result result) {
        storagePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, result);
    }

    public void readPermission(Result result) {
        storagePermission(Manifest.permission.READ_EXTERNAL_STORAGE, result);
    }

    private void storagePermission(String sPermission, Result result) {
        // From API 31, storage is reported as granted without any check or prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            result.granted();
        } else if (ContextCompat.checkSelfPermission(this.mainActivity, sPermission) == PackageManager.PERMISSION_GRANTED) {
            result.granted();
        } else {
            curresult = result;
            requestPermissionLauncher.launch(sPermission);
        }
    }

    /**
     * As in notificationPermission, below API 33 the permission counts as granted.
     */
    public boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this.mainActivity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public void notificationPermission(Result result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this.mainActivity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                result.granted();
            } else {
                curresult = result;
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            result.granted();
        }
    }
}
