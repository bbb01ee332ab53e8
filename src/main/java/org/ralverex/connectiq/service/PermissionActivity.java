/*
 * Requests the calendar read permission when it is not already held and closes itself once the
 * user has answered the request.
 */
package org.ralverex.connectiq.service;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Request code matched again in onRequestPermissionsResult.
     */
    final int PERMISSION_REQUEST = 101;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] perms = new String[]{Manifest.permission.READ_CALENDAR};
        if (checkSelfPermission(perms[0]) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(perms, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Closes on both grant and denial; results for other request codes leave the activity
        // open.
        if(requestCode == PERMISSION_REQUEST) {
            finish();
        }
    }
}
