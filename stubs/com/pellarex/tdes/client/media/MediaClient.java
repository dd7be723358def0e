/* Stand-in for the remote TDES client's media calls, served by the remote stand-in server. */
package com.pellarex.tdes.client.media;

import com.pellarex.tdes.Image;
import com.pellarex.tdes.ImageImpl;
import com.pellarex.tdes.standin.StandInServer;

import java.io.IOException;
import java.io.InputStream;

public class MediaClient {
    private final StandInServer remote;

    public MediaClient(StandInServer remote) {
        this.remote = remote;
    }

    /** A new media item; it gets its id when saved. */
    public Media createMedia() {
        return new Media();
    }

    public void saveMedia(Media media, InputStream in) throws IOException {
        ImageImpl image = new ImageImpl();
        image.setContentType(media.getContentType());
        image.setSourceFilePath(media.getSourceFilePath());
        image.setSourceHost(media.getSourceHost());
        image.setSourceUniqueId(media.getSourceUniqueId());
        image.setSourceFileTimeStamp(media.getSourceFileTimeStamp());
        media.setId(remote.imageHandler.storeImage(image, in));
    }

    public Media getMedia(String id) {
        Image image = remote.imageHandler.loadImage(id);
        Media media = new Media();
        media.setId(image.getId());
        media.setContentType(image.getContentType());
        media.setSourceFilePath(image.getSourceFilePath());
        media.setSourceHost(image.getSourceHost());
        media.setSourceUniqueId(image.getSourceUniqueId());
        media.setSourceFileTimeStamp(image.getSourceFileTimeStamp());
        return media;
    }

    public byte[] getMediaBytes(String id) throws IOException {
        return remote.imageHandler.getImageInputStream(id).readAllBytes();
    }
}
