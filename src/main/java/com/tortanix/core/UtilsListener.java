package com.tortanix.core;

/**
 * Implemented by the game to hear how a gallery save and its permission request ended.
 */
public interface UtilsListener
{
    void onSucceedInSavingToGallery(boolean isImage);

    void onFailedToSaveToGallery(boolean isImage);

    void onSucceedInGrantingPermissionToGallery();

    void onFailedToGrantPermissionToGallery();
}
