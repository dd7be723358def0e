/* Stand-in for the TDES server's media layer: media kept in memory with their bytes, numeric ids from 1. */
package com.pellarex.tdes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.dao.DataRetrievalFailureException;

public class ImageHandler {
    private final Map<String, ImageImpl> images = new HashMap<String, ImageImpl>();
    private final Map<String, byte[]> contents = new HashMap<String, byte[]>();
    private long nextId = 1;

    /** Stores the bytes under a new id, which it returns; size, extension and unique id are filled in. */
    public synchronized String storeImage(Image image, InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        ImageImpl stored = new ImageImpl(image);
        stored.setId(String.valueOf(nextId++));
        stored.setSize((long) bytes.length);
        String path = stored.getSourceFilePath();
        if (stored.getExtension() == null && path != null && path.contains(".")) {
            stored.setExtension(path.substring(path.lastIndexOf('.') + 1));
        }
        if (stored.getSourceUniqueId() == null || stored.getSourceUniqueId().isEmpty()) {
            stored.setSourceUniqueId(UUID.randomUUID().toString());
        }
        images.put(stored.getId(), stored);
        contents.put(stored.getId(), bytes);
        return stored.getId();
    }

    public synchronized Image loadImage(String id) {
        return new ImageImpl(find(id));
    }

    public synchronized InputStream getImageInputStream(String id) {
        find(id);
        return new ByteArrayInputStream(contents.get(id));
    }

    public synchronized void deleteImage(String id) {
        find(id);
        images.remove(id);
        contents.remove(id);
    }

    private ImageImpl find(String id) {
        ImageImpl image = images.get(id);
        if (image == null) {
            throw new DataRetrievalFailureException("No media with id [" + id + "]");
        }
        return image;
    }
}
