/*
 * Creates and updates forms on the remote server through `RemoteUpdateFormAction`, then reads
 * results from the return values or from the `StandInServer` bean's own handlers in `ctx`. Field
 * values are passed as "- field=value" arguments. "<BLANK>" empties a field, and a file field can
 * be given a local media id, whose file is then stored on the remote side.
 */
package com.pellarex.tdes.scripting.formext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.standin.StandInServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/** Forms and media on the remote TDES server, which starts with the same data as the local one. */
public class RemoteActionsTest extends ActionTestSupport {

    @Test
    public void remoteFormIsCreatedOverAnImageThatRemoteGetMediaFetches() throws Exception {
        // "@" before a path sends that local file as the form's image. Form 6 is the first new
        // form on the remote server.
        String id = value(run("RemoteUpdateFormAction", "Template=Customer", "Associate Image=Yes",
                "Image=@example/media/photo.jpg", "- name=Remote Ann"), "formId");
        assertEquals("6", id);
        // `RemoteGetMedia` returns the image as a file with its MIME type, compared here byte for
        // byte.
        PublishActionReturn media = run("RemoteGetMedia", "Form Id=" + id);
        assertEquals("image/jpeg", media.getFiles()[0].getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("example/media/photo.jpg")),
                Files.readAllBytes(media.getFiles()[0].getFile().toPath()));
    }

    @Test
    public void remoteFormGetsGroupValuesAndLocalMediaThenIsUpdatedAndPublished() throws Exception {
        // "photo=2" names local media; the remote copy must hold the bytes of `contract.pdf`.
        String id = value(run("RemoteUpdateFormAction", "Template=Customer", "Document Group=Sales",
                "- name=Remote Bob", "- email=<BLANK>", "- photo=2"), "formId");
        run("RemoteUpdateFormAction", "Action=Update", "Form Id=" + id, "- email=bob@remote", "Save Method=Publish");
        StandInServer remote = ctx.getBean(StandInServer.class);
        Form form = remote.formHandler.loadForm(Long.valueOf(id));
        // Version 2 means the form was stored once on creation and once on this update.
        assertEquals(Long.valueOf(2), form.getVersion());
        assertEquals(Arrays.asList(Long.valueOf(id)), remote.publisher.getPublishedFormIds());
        assertEquals("Sales", form.getDocumentGroup());
        assertEquals("bob@remote", form.getField("email").getValue());
        // The update changed only email. The name set at creation survives it.
        assertEquals("Remote Bob", form.getField("name").getValue());
        assertArrayEquals(Files.readAllBytes(Paths.get("example/media/contract.pdf")),
                remote.imageHandler.getImageInputStream(form.getField("photo").getValue()).readAllBytes());
        // The copied media gets the remote server's own id, 4, rather than the local 2.
        assertEquals("4", form.getField("photo").getValue());
        run("RemoteUpdateFormAction", "Action=Update", "Form Id=" + id, "- photo=<BLANK>");
        // "<BLANK>" on a file field leaves an empty string as its value.
        assertEquals("", remote.formHandler.loadForm(Long.valueOf(id)).getField("photo").getValue());
    }

    @Test
    public void remoteUpdateRefusesUnknownFieldsAndPublishingThePublishingForm() throws Exception {
        expectFailure("No field found with id: [nosuch]", "RemoteUpdateFormAction", "Action=Update", "Form Id=1",
                "- nosuch=1");
        try {
            // Publishing the form the action runs in is refused with an
            // `UnsupportedOperationException` thrown out of `run`. That is why it is caught here
            // rather than checked with `expectFailure`.
            run("RemoteUpdateFormAction", form(1), "Action=Update", "Form Id=1", "Save Method=Publish");
            fail();
        } catch (UnsupportedOperationException exc) {
            assertEquals("Cannot publish a form from within it's own publish script.", exc.getMessage());
        }
    }
}
