package com.zentertain.unity.tortanix;

import com.tortanix.core.NativeGallery;

/**
 * The app's Unity activity, started by AgreementActivity; it hands permission answers on to
 * NativeGallery.
 */
public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NativeGallery.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
