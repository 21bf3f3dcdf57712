package com.telretec.vipwink.data;

import com.telretec.vipwink.domain.resources.ImageCropResource;

import java.io.IOException;

public interface PictureService {

    /**
     * Saves a profile picture to the backing store and returns the key to reference it in the future
     */
    String saveProfilePicture(String contentType, byte[] rawImage) throws IOException;

    /**
     * Returns a string key for the cropped picture, like saveProfilePicture.
     */
    String cropProfilePicture(String contentType, ImageCropResource imageCropResource) throws IOException;
}
