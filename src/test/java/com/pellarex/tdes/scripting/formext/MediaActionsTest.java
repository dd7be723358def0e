/*
 * Covers the actions that fetch, copy, attach, index and remove media, documents and forms.
 * Results are checked against the files under example/media and against ImageHandler and
 * ContentManagementService from the context. Removal is verified by assertMissing, which runs a
 * second removal and expects its not-found message. Expected failures are matched on their exact
 * message.
 */
package com.pellarex.tdes.scripting.formext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pellarex.tdes.ImageHandler;
import com.pellarex.tdes.cms.ContentManagementService;
import com.pellarex.tdes.cms.Document;
import com.pellarex.tdes.cms.IndexField;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.springframework.dao.DataAccessException;

/** Media, attachments, DMS documents and removal. Media 1 is a JPEG, 2 a PDF, 3 an HTML page. */
public class MediaActionsTest extends ActionTestSupport {

    /**
     * Resolved against the working directory, like the data file in ActionTestSupport; the tests
     * compare media 1's bytes with this file.
     */
    private static final Path PHOTO = Paths.get("example/media/photo.jpg");

    @Test
    public void mediaComesByMediaIdFormIdAndCmsId() throws Exception {
        PublishActionReturn byId = run("GetMediaAction", "Id Type=Media Id", "Media Id=1");
        assertEquals("image/jpeg", value(byId, "contentType"));
        assertEquals("photo.jpg", value(byId, "sourceFilePath"));
        // The returned file holds exactly the bytes of photo.jpg.
        assertArrayEquals(Files.readAllBytes(PHOTO), Files.readAllBytes(byId.getFiles()[0].getFile().toPath()));
        // Form 3 is stored over media 1.
        assertEquals("1", value(run("GetMediaAction", "Id Type=Form Id", "Form Id=3"), "mediaId"));
        // CMS document 1 refers to media 2, and Meta-Data Only returns its values without any
        // file.
        PublishActionReturn byDocument = run("GetMediaAction", "Id Type=CMS Id", "CMS Id=1", "Meta-Data Only=Yes");
        assertEquals("2", value(byDocument, "mediaId"));
        assertEquals(0, byDocument.getFiles().length);
        expectFailure("No media with id [99]", "GetMediaAction", "Id Type=Media Id", "Media Id=99");
    }

    @Test
    public void aWebFormComesAsItsHtml() throws Exception {
        // For form 1 the returned file is its web form rendered as HTML, with the city value Paris
        // in a table cell.
        PublishActionReturn html = run("GetMediaAction", "Id Type=Form Id", "Form Id=1");
        assertEquals("text/html", value(html, "contentType"));
        assertTrue(new String(Files.readAllBytes(html.getFiles()[0].getFile().toPath())).contains("<td>Paris</td>"));
        // Form Media=Web Form asks for the HTML of form 3 even though that form has image media 1.
        PublishActionReturn asked = run("GetMediaAction", "Id Type=Form Id", "Form Id=3", "Form Media=Web Form");
        assertTrue(new String(Files.readAllBytes(asked.getFiles()[0].getFile().toPath())).contains("<td>Cy</td>"));
    }

    @Test
    public void detectedContentTypeIsTheMostSpecific() throws Exception {
        // With detection on, media 1 gives image/jpeg and media 3, the HTML page, gives text/html.
        assertEquals("image/jpeg", value(run("GetMediaAction", "Id Type=Media Id", "Media Id=1",
                "Detect Content Type=Yes", "Meta-Data Only=Yes"), "contentType"));
        assertEquals("text/html", value(run("GetMediaAction", "Id Type=Media Id", "Media Id=3",
                "Detect Content Type=Yes"), "contentType"));
    }

    @Test
    public void aFileSystemFileIsCopiedUnlessItIsToBeDeleted() throws Exception {
        // A temporary copy is used, so the run that deletes its source never touches the example
        // file.
        File original = File.createTempFile("original", ".jpg");
        Files.copy(PHOTO, original.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Keeping the original makes the action return a copy: a different file with the same
        // size.
        PublishActionReturn kept = run("GetMediaAction", "Id Type=File System", "File Path=" + original, "Delete Original File=No");
        assertNotEquals(original, kept.getFiles()[0].getFile());
        assertEquals(String.valueOf(original.length()), value(kept, "size"));
        // When the original may be deleted, the action hands that same file back instead of
        // copying it.
        PublishActionReturn handedOver = run("GetMediaAction", "Id Type=File System", "File Path=" + original,
                "Delete Original File=Yes");
        assertEquals(original, handedOver.getFiles()[0].getFile());
        original.delete();
    }

    @Test
    public void attachmentIsCopiedToNewMedia() throws Exception {
        // Copying the photo attachment of form 1 stores new media and returns its file.
        PublishActionReturn copy = run("FormAttachmentAction", "Mode=Make Copy Of File Attachment", "Form Id=1",
                "File Field Id=photo");
        assertEquals("success", value(copy, "resultCode"));
        assertNotEquals("1", copy.getReturnValues().get("copyMediaId"));
        String copyUniqueId = ctx.getBean(ImageHandler.class).loadImage(value(copy, "copyMediaId")).getSourceUniqueId();
        assertEquals(copyUniqueId, value(copy, "copySourceUniqueId"));
        // The copy gets its own source unique id, distinct from media 1's.
        assertNotEquals(ctx.getBean(ImageHandler.class).loadImage("1").getSourceUniqueId(), copyUniqueId);
        assertArrayEquals(Files.readAllBytes(PHOTO), Files.readAllBytes(copy.getFiles()[0].getFile().toPath()));
        // Field contract has no file, which yields resultCode fail when errors are turned off and
        // the exception below when they are on.
        assertEquals("fail", value(run("FormAttachmentAction", "Mode=Make Copy Of File Attachment", "Form Id=1",
                "File Field Id=contract", "Error If No Attachment Found=No"), "resultCode"));
        expectFailure("Field contract has no file attached.", "FormAttachmentAction", "Mode=Make Copy Of File Attachment",
                "Form Id=1", "File Field Id=contract", "Error If No Attachment Found=Yes");
        expectFailure("Field name is not a file field.", "FormAttachmentAction", "Mode=Make Copy Of File Attachment",
                "Form Id=1", "File Field Id=name");
    }

    @Test
    public void filesAreAttachedByFileOrMediaIdWithOrWithoutCleanup() throws Exception {
        // "- photo=3" attaches existing media 3 by id with cleanup turned off for that field, and
        // "- contract=@..." uploads a file as new media.
        run("FormAttachmentAction", "Mode=Attach File(s) To Form", "Attach File(s) To=Existing Form", "Form Id=1",
                "- photo=3", "Enable File Cleanup? - photo=No", "- contract=@example/media/contract.pdf");
        ImageHandler images = ctx.getBean(ImageHandler.class);
        assertEquals("terms.html", images.loadImage(form(1).getField("photo").getValue()).getSourceFilePath());
        assertEquals(Long.valueOf(new File("example/media/contract.pdf").length()),
                images.loadImage(form(1).getField("contract").getValue()).getSize());
        // Media 1, the photo's former media, still exists because cleanup was off for photo.
        assertEquals("photo.jpg", images.loadImage("1").getSourceFilePath());

        String replaced = form(1).getField("contract").getValue();
        // Replacing contract on the publishing form with the default cleanup removes its former
        // media, so loading that media throws DataAccessException.
        run("FormAttachmentAction", form(1), "Mode=Attach File(s) To Form", "- contract=2");
        assertNotEquals(replaced, form(1).getField("contract").getValue());
        try {
            images.loadImage(replaced);
            fail("the replaced media is cleaned up");
        } catch (DataAccessException exc) {
            // cleaned up
        }
        expectFailure("Field name is not a file field.", "FormAttachmentAction", "Mode=Attach File(s) To Form",
                "Attach File(s) To=Existing Form", "Form Id=1", "- name=2");
    }

    @Test
    public void attachmentIsRemoved() throws Exception {
        // The first removal succeeds and the second reports fail, since the field then holds no
        // file.
        assertEquals("success", value(run("FormAttachmentAction", "Mode=Remove Attachment From Form", "Form Id=1",
                "File Field Id=photo"), "resultCode"));
        assertEquals(0, form(1).getField("photo").getValueCount());
        assertEquals("fail", value(run("FormAttachmentAction", "Mode=Remove Attachment From Form", "Form Id=1",
                "File Field Id=photo"), "resultCode"));
    }

    @Test
    public void dmsIndexFieldsAreSetAndBlanked() throws Exception {
        // The amount is set and the customer is emptied.
        run("DmsUpdateAction", "Document Id=1", "- amount=25", "- customer=<BLANK>");
        Document document = ctx.getBean(ContentManagementService.class).getDocument(1L);
        // Index fields are read by position: position 2 now holds 25, position 1 is empty and
        // position 0 keeps A-1.
        assertEquals("25", document.getIndexFieldValue((IndexField) document.getIndexFields().get(2)).getValue());
        assertEquals("", document.getIndexFieldValue((IndexField) document.getIndexFields().get(1)).getValue());
        assertEquals("A-1", document.getIndexFieldValue((IndexField) document.getIndexFields().get(0)).getValue());
        expectFailure("No index field found with id: [nosuch]", "DmsUpdateAction", "Document Id=1", "- nosuch=1");
        // The wizard for document type Invoice ends with the field parameter "- amount".
        Parameter[] wizard = wizard("DmsUpdateAction", "Document Type=Invoice");
        assertArrayEquals(new String[] {"Invoice"}, param(wizard, "Document Type").getParameterOptions());
        assertEquals("- amount", wizard[wizard.length - 1].getName());
    }

    @Test
    public void documentIsRemovedWithItsFormAndMedia() throws Exception {
        // Document 1 goes together with form 1 and media 2.
        run("RemoveTDESObjectAction", "Object Type=Document", "Document Id=1", "Remove Form=Yes", "Remove Media=Yes");
        assertMissing("Document", "1");
        assertMissing("Form", "1");
        assertMissing("Media", "2");
    }

    @Test
    public void formIsRemovedWithItsMediaThenMediaAlone() throws Exception {
        // Form 3 goes with media 1, then media 3 is removed on its own.
        run("RemoveTDESObjectAction", "Object Type=Form", "Form Id=3", "Remove Media=Yes");
        assertMissing("Form", "3");
        assertMissing("Media", "1");
        run("RemoveTDESObjectAction", "Object Type=Media", "Media Id=3");
        assertMissing("Media", "3");
    }

    @Test
    public void aMissingObjectFailsOnlyWhenAsked() throws Exception {
        run("RemoveTDESObjectAction", "Object Type=Form", "Form Id=99", "Fail if Object not found=No");
        // Without failing, a missing object only adds a not-found message.
        assertTrue(messages.contains("Form with ID[99] not found!"));
        expectFailure("No form with id [99]", "RemoveTDESObjectAction", "Object Type=Form", "Form Id=99",
                "Fail if Object not found=Yes");
    }

    /**
     * Clears the messages first, so older ones cannot satisfy the check. It then removes nothing
     * else and relies on a run without "Fail if Object not found" only logging the message.
     */
    private void assertMissing(String type, String id) throws Exception {
        messages.clear();
        run("RemoveTDESObjectAction", "Object Type=" + type, type + " Id=" + id, "Remove Form=No", "Remove Media=No");
        // The collected messages serve as the assertion text, so a failure shows what was logged
        // instead.
        assertTrue(messages.toString(), messages.contains(type + " with ID[" + id + "] not found!"));
    }
}
