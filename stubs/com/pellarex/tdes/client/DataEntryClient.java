/* Stand-in for the client of a remote TDES server; the remote server is a stand-in server of its own. */
package com.pellarex.tdes.client;

import com.pellarex.tdes.client.form.FormClient;
import com.pellarex.tdes.client.media.MediaClient;
import com.pellarex.tdes.standin.StandInServer;

public class DataEntryClient {
    private final FormClient formClient;
    private final MediaClient mediaClient;

    public DataEntryClient(StandInServer remote) {
        formClient = new FormClient(remote);
        mediaClient = new MediaClient(remote);
    }

    public FormClient getFormClient() {
        return formClient;
    }

    public MediaClient getMediaClient() {
        return mediaClient;
    }
}
