/*
 * Exercises the form actions against the example forms and checks the results by loading the forms
 * back through FormLifeCycleWrapper. Field values are passed as parameters named "- " plus the
 * field id, and the value <BLANK> empties a field. Publishing is observed through
 * DelegatingPublisher.getPublishedFormIds, which lists only this test's publishes because the
 * context is new for each test. Failures are checked by their exact message.
 */
package com.pellarex.tdes.scripting.formext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pellarex.tdes.FormFileHandler;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.ImageHandler;
import com.pellarex.tdes.handlers.publisher.Parameter;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.DelegatingPublisher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import runner.ExampleRunner;

/** Creating, updating, copying and reading forms. Forms 1 to 5 come from the example data. */
public class FormActionsTest extends ActionTestSupport {

    @Test
    public void updateFormCreatesFromTemplateWithLabelsAttributesAndSynchronousPublish() throws Exception {
        // Field values are given as codes and stored with their labels: us becomes United States,
        // la Los Angeles and g Green. The Web Form Style lands in the WEB_FORM_SETTINGS attribute.
        String id = value(run("UpdateFormAction", "Template=Customer", "- name=Zed", "- country=us", "- region=west",
                "- city=la", "- colors=g", "Web Form Style=Blue", "Attribute Count=1", "Attribute 1 Name=source",
                "Attribute 1 Value=runner", "Document Group=Finance", "Save Method=Publish", "Publish Mode=Synchronous"), "formId");
        FormImpl form = form(id);
        assertEquals("Zed", form.getField("name").getValue());
        assertEquals("United States", form.getField("country").getValueLabel(0));
        assertEquals("Los Angeles", form.getField("city").getValueLabel(0));
        assertEquals("Green", form.getField("colors").getValueLabel(0));
        assertEquals("runner", form.getFormAttribute("source"));
        assertEquals("Blue", form.getFormAttribute("WEB_FORM_SETTINGS"));
        assertEquals("Finance", form.getDocumentGroup());
        // With a synchronous publish, the new form is already among the published ids when the
        // action returns.
        assertEquals(Arrays.asList(Long.valueOf(id)), ctx.getBean(DelegatingPublisher.class).getPublishedFormIds());
        // A second template, Palette, resolves the same city code to the same label.
        id = value(run("UpdateFormAction", "Template=Palette", "- city=la"), "formId");
        assertEquals("Los Angeles", form(id).getField("city").getValueLabel(0));
    }

    @Test
    public void updateFormUpdatesByIdReplacingTheImageAndBlankingAField() throws Exception {
        // Updating form 3 by id replaces its image with the uploaded PDF, and <BLANK> turns its
        // name into an empty string.
        run("UpdateFormAction", "Action=Update", "Form Id=3", "Replace Image=Yes", "Image=@example/media/contract.pdf",
                "- name=<BLANK>", "Save Method=Publish");
        FormImpl form = form(3);
        assertEquals("", form.getField("name").getValue());
        // Form 3 starts on image 1, so a different id shows that a new image was stored; its size
        // equals the uploaded file's.
        assertNotEquals("1", form.getImageId());
        assertEquals(Long.valueOf(new File("example/media/contract.pdf").length()),
                ctx.getBean(ImageHandler.class).loadImage(form.getImageId()).getSize());
        assertEquals(Arrays.asList(3L), ctx.getBean(DelegatingPublisher.class).getPublishedFormIds());
    }

    @Test
    public void updateFormCreatesOverAnImageForTheDataEntryWorkflow() throws Exception {
        // Creating a form over an uploaded image and saving it to the data entry workflow marks
        // the form for recognition.
        String id = value(run("UpdateFormAction", "Template=Customer", "Associate Image=Yes",
                "Image=@example/media/photo.jpg", "Save to Data Entry Workflow=Yes"), "formId");
        assertEquals("true", form(id).getFormAttribute("@_FORCE_RECOGNITION"));
        // The content type of the stored image follows the uploaded .jpg file.
        assertEquals("image/jpeg", ctx.getBean(ImageHandler.class).loadImage(form(id).getImageId()).getContentType());
    }

    @Test
    public void updateFormRefusesUnknownFieldsAndPublishingItsOwnForm() throws Exception {
        expectFailure("No field found with id: [nosuch]", "UpdateFormAction", "Template=Customer", "- nosuch=1");
        try {
            // Form 1 is both the publishing form and the target here, which is refused when the
            // save method is Publish.
            run("UpdateFormAction", form(1), "Action=Update", "Form Id=1", "Save Method=Publish");
            fail();
        } catch (UnsupportedOperationException exc) {
            assertEquals("Cannot publish a form from within it's own publish script.", exc.getMessage());
        }
        // The same self-update without publishing is allowed and saved.
        run("UpdateFormAction", form(1), "Action=Update", "Form Id=1", "- name=Own");
        assertEquals("Own", form(1).getField("name").getValue());
    }

    @Test
    public void updateFormWizardListsTemplatesFieldsStylesAndGroups() throws Exception {
        // Template=Order supplies the field parameters, and Display Order=Alphabetically sorts
        // them as plain strings.
        Parameter[] wizard = wizard("UpdateFormAction", "Template=Order", "Display Order=Alphabetically");
        assertEquals("Customer", param(wizard, "Template").getParameterOptions()[0]);
        // Both option lists begin with a placeholder entry before the names.
        assertArrayEquals(new String[] {"-- Select a Web Form Style --", "Blue", "Plain"},
                param(wizard, "Web Form Style").getParameterOptions());
        assertArrayEquals(new String[] {"(None)", "Finance", "Sales"}, param(wizard, "Document Group").getParameterOptions());
        List<String> fields = new ArrayList<String>();
        for (Parameter param : wizard) {
            if (param.getName().startsWith("- ")) {
                fields.add(param.getName());
            }
        }
        // In string order '.' sorts before '0', so item1.* comes before item10.*, and '1' sorts
        // before '2', so item10.* comes before item2.*.
        assertEquals(Arrays.asList("- customer", "- items.item1.product", "- items.item1.qty", "- items.item10.product",
                "- items.item10.qty", "- items.item2.product", "- items.item2.qty"), fields);
    }

    @Test
    public void copyFormMakesANewFormWithItsOwnCopyOfTheAttachment() throws Exception {
        String id = value(run("CopyFormAction", "Form Id=1"), "formId");
        FormImpl copy = form(id);
        assertEquals("Paris", copy.getField("address.city").getValue());
        assertEquals("France", copy.getField("country").getValueLabel(0));
        // The copy's file field points at new media rather than media 1, with the same size and
        // its own form file record.
        String mediaId = copy.getField("photo").getValue();
        assertNotEquals("1", mediaId);
        assertEquals(ctx.getBean(ImageHandler.class).loadImage("1").getSize(),
                ctx.getBean(ImageHandler.class).loadImage(mediaId).getSize());
        assertNotNull(ctx.getBean(FormFileHandler.class).getFormFileByMediaId(mediaId));
    }

    @Test
    public void copyFormIntoAnExistingFormReplacesEveryOldValue() throws Exception {
        // A new form with only a name set serves as the copy source.
        String empty = value(run("UpdateFormAction", "Template=Customer", "- name=Empty"), "formId");
        // Copying over form 5 replaces every field, so form 5's former colors are cleared. Only
        // form 5 is published, since the source form was saved without publishing.
        run("CopyFormAction", "Form Id=" + empty, "Copy To=Existing Form", "To Form Id=5", "Save Method=Publish");
        assertEquals(0, form(5).getField("colors").getValueCount());
        assertEquals("Empty", form(5).getField("name").getValue());
        assertEquals(Arrays.asList(5L), ctx.getBean(DelegatingPublisher.class).getPublishedFormIds());
    }

    @Test
    public void formAttributesAreSetAndReadOnTheCurrentFormAndById() throws Exception {
        // Without a Form Id the attribute goes to the publishing form passed in, here form 1.
        run("SetFormAttributeAction", form(1), "Attribute Name=color", "Attribute Value=blue");
        run("SetFormAttributeAction", "Form Id=2", "Attribute Name=color", "Attribute Value=red");
        assertEquals("blue", value(run("GetFormAttributeAction", form(1), "Attribute Name=color"), "value"));
        assertEquals("red", value(run("GetFormAttributeAction", "Form Id=2", "Attribute Name=color"), "value"));
        // An attribute never set reads back as an empty string.
        assertEquals("", value(run("GetFormAttributeAction", "Form Id=2", "Attribute Name=none"), "value"));
        // A blank attribute name and a missing one fail with different messages.
        expectFailure("Attribute Name cannot be blank", "SetFormAttributeAction", "Form Id=2", "Attribute Name= ");
        expectFailure("No attribute name specified.", "GetFormAttributeAction", "Form Id=2");
    }

    @Test
    public void fieldValuesComeAsLabelsOrAllSelectionsOrForOneField() throws Exception {
        run("UpdateFormAction", "Action=Update", "Form Id=1", "- country=de");
        // With labels preferred, country reads Germany after the update to de, and colors gives a
        // single label, Red.
        PublishActionReturn all = run("GetFormFieldValuesAction", "Form Id=1", "Prefer Labels Over Values=Yes");
        assertEquals("Germany", value(all, "country"));
        assertEquals("Red", value(all, "colors"));
        assertEquals("Paris", value(all, "address.city"));
        // Asking for one field with all selections joins its values with the given separator into
        // r+b, and the return map holds only specificField.
        PublishActionReturn selections = run("GetFormFieldValuesAction", "Form Id=1", "All Fields=No",
                "Specific Field Id=colors", "Include All Multi-Val Selections=Yes", "Multi-Val Selections Separator=+");
        assertEquals(map("specificField", "r+b"), selections.getReturnValues());
        expectFailure("No field with id [nosuch]", "GetFormFieldValuesAction", "Form Id=1", "All Fields=No",
                "Specific Field Id=nosuch");
    }

    @Test
    public void aSpecificGroupTakesOnlyItsOwnFields() throws Exception {
        // Only the fields of subgroup items.item1 are returned, keyed by their ids inside the
        // group; the picture field with no file gives an empty string.
        PublishActionReturn group = run("GetFormFieldValuesAction", "Form Id=4", "All Fields=No",
                "Include only a specific group?=Yes", "Specific Group Name=items.item1");
        assertEquals(map("product", "Pen", "qty", "2", "picture", ""), group.getReturnValues());
    }

    @Test
    public void formGroupGivesARowPerSubgroupAndItsLabels() throws Exception {
        // Group items of form 4 yields one row per subgroup, three in all, and index 1 is the
        // second subgroup's row.
        PublishActionReturn result = run("GetFormGroupAction", "Form Id=4", "Specific Group Id=items");
        assertEquals(3, result.getIterableResults().getResults().size());
        assertEquals("Ink", result.getIterableResults().getResults().get(1).get("product"));
        // The wizard offers items as the only group of the Order template, and getLabels reads
        // that choice back from the wizard parameters to name the row columns.
        Parameter[] wizard = wizard("GetFormGroupAction", "Template=Order", "Specific Group Id=items");
        assertArrayEquals(new String[] {"items"}, param(wizard, "Specific Group Id").getParameterOptions());
        assertArrayEquals(new String[] {"product", "qty", "uncommonField"},
                ((GetFormGroupAction) ExampleRunner.createAction(ctx, "GetFormGroupAction")).getLabels(wizard));
        expectFailure("No group with id [nosuch]", "GetFormGroupAction", "Form Id=4", "Specific Group Id=nosuch");
    }

    @Test
    public void childGroupFieldsAreSetWithAFileFromAMediaId() throws Exception {
        // A file field given a number, here 2, is attached to the media with that id.
        run("UpdateFormChildGroup", "Form Id=4", "Parent Group=items", "Child Group=item1", "- product=Quill", "- picture=2");
        FormImpl form = form(4);
        assertEquals("Quill", form.getField("items.item1.product").getValue());
        assertEquals(Long.valueOf(2), form.getField("items.item1.picture").getFileMedia().getMediaId());
        // The sibling subgroup item2 keeps its values.
        assertEquals("Ink", form.getField("items.item2.product").getValue());
        // <BLANK> on a file field removes its media and leaves the value null, not the empty
        // string a text field gets.
        run("UpdateFormChildGroup", "Form Id=4", "Parent Group=items", "Child Group=item1", "- picture=<BLANK>");
        assertNull(form(4).getField("items.item1.picture").getFileMedia());
        assertNull(form(4).getField("items.item1.picture").getValue());
        // An unknown child group is reported by its full id, parent and child joined by a dot.
        expectFailure("No group found with id: [items.item9]", "UpdateFormChildGroup", "Form Id=4",
                "Parent Group=items", "Child Group=item9");
    }

    @Test
    public void templateVersionMovesToThePublishedOne() throws Exception {
        // Form 2 sits on template version 1 while version 2 is the published one; the return
        // values report both.
        PublishActionReturn result = run("UpdateTemplateVersionAction", "Form Id=2");
        assertEquals(map("originalVersion", "1", "updatedVersion", "2"), result.getReturnValues());
        assertEquals(Long.valueOf(2), form(2).getTemplateVersion());
    }
}
