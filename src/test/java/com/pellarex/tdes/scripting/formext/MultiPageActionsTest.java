/*
 * Runs the multi-page form actions through `run` and checks the forms they leave behind, by id,
 * through `form`. Every test but one starts with `createThreePages`, which makes pages 6 to 8, and
 * later checks depend on those ids. A page map lists pages in order, separated by "~"; each entry
 * joins a form id and a page label with a backtick. `pageIndex` is the zero-based position of a
 * form in that map. A deleted form is one that `form(id)` can no longer load.
 */
package com.pellarex.tdes.scripting.formext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.DelegatingPublisher;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.dao.DataAccessException;

/**
 * Multi-page forms. The example data's templates "Application 1" to "Application 3" make a
 * three-page form whose pages become forms 6, 7 and 8.
 */
public class MultiPageActionsTest extends ActionTestSupport {

    /**
     * Page labels need not equal template names: "Application 1" appears here as "Applicant".
     */
    private static final String PAGE_MAP = "6`Applicant~7`Contact~8`Application 3";

    /**
     * "Template=Application" takes the whole numbered group Application 1 to 3. The return values
     * give the first page's id and the full map.
     */
    private void createThreePages() throws Exception {
        PublishActionReturn result = run("MultiPageCreateAction", "Template=Application", "Web Form Style=Blue",
                "Multipage Form Name=Loan");
        assertEquals(map("firstPageId", "6", "pageMap", PAGE_MAP), result.getReturnValues());
    }

    @Test
    public void createMarksEveryPageOfANumberedTemplateGroup() throws Exception {
        createThreePages();
        // Each page gets the same map, name and style, and its own index: form 6+page has index
        // page, so 0, 1 and 2. The "Web Form Style" value ends up in the `WEB_FORM_SETTINGS`
        // attribute.
        for (int page = 0; page < 3; page++) {
            FormImpl form = form(6 + page);
            assertEquals(PAGE_MAP, form.getFormAttribute("pageMap"));
            assertEquals(String.valueOf(page), form.getFormAttribute("pageIndex"));
            assertEquals("Loan", form.getFormAttribute("multipageName"));
            assertEquals("Blue", form.getFormAttribute("WEB_FORM_SETTINGS"));
        }
        // The first page also carries the map and its index as field values, not only as
        // attributes.
        assertEquals(PAGE_MAP, form(6).getField("pageMap").getValue());
        assertEquals("0", form(6).getField("pageIndex").getValue());
        expectFailure("No page templates found for [Nothing]", "MultiPageCreateAction", "Template=Nothing");
    }

    @Test
    public void createTakesChosenTemplatesAsPages() throws Exception {
        // In "Select pages" mode, pages follow the order listed, not the template numbers:
        // Application 3 becomes form 6 at index 0, and Application 1 becomes form 7.
        PublishActionReturn result = run("MultiPageCreateAction", "Mode=Select pages", "Number of Pages=2",
                "Template 1=Application 3", "Template 2=Application 1");
        assertEquals("6`Application 3~7`Applicant", value(result, "pageMap"));
        // Each of the "Number of Pages" template parameters is required.
        expectFailure("Missing required field [Template 2]", "MultiPageCreateAction", "Mode=Select pages",
                "Number of Pages=2", "Template 1=Application 3");
    }

    @Test
    public void copyMakesNewPagesWithANewMap() throws Exception {
        createThreePages();
        // Copying from any page, here the middle one, copies the whole set: new forms 9 to 11 with
        // the same labels in the same order.
        PublishActionReturn copy = run("MultiPageCopyAction", "Form Id=7");
        assertEquals("9`Applicant~10`Contact~11`Application 3", value(copy, "pageMap"));
        // The copies hold the new map, and form 10, the copy of form 7, keeps its field value.
        assertEquals(value(copy, "pageMap"), form(10).getFormAttribute("pageMap"));
        assertEquals("555-0100", form(10).getField("applicant.phone").getValue());
    }

    @Test
    public void deletePageByNumberOrFormIdRemapsTheOtherPages() throws Exception {
        createThreePages();
        // Page numbers here are 1-based: page 2 is form 7. Form 8 moves from index 2 to 1, and its
        // map drops form 7.
        run("MultiPageDeletePageAction", "Delete by=Page Number", "Form Id=6", "Delete page number=2");
        assertMissing(7);
        assertEquals("6`Applicant~8`Application 3", form(8).getFormAttribute("pageMap"));
        assertEquals("1", form(8).getFormAttribute("pageIndex"));
        // With no "Delete by", the form named by "Form Id" itself is removed, so form 8 becomes
        // page 0.
        run("MultiPageDeletePageAction", "Form Id=6");
        assertMissing(6);
        assertEquals("8`Application 3", form(8).getFormAttribute("pageMap"));
        assertEquals("0", form(8).getFormAttribute("pageIndex"));
        // Form 1 gets a map that does not list form 1. Deleting form 1 therefore leaves form 8's
        // map as it was.
        run("SetFormAttributeAction", "Form Id=1", "Attribute Name=pageMap", "Attribute Value=8`Application 3");
        run("MultiPageDeletePageAction", "Form Id=1");
        assertMissing(1);
        assertEquals("8`Application 3", form(8).getFormAttribute("pageMap"));
        expectFailure("The [Form Id] parameter must be numeric", "MultiPageDeletePageAction", "Form Id=abc");
    }

    @Test
    public void countAndFormIdOfAPageComeFromAnyPage() throws Exception {
        createThreePages();
        // The count and the map can be read from any page, here the last one.
        assertEquals("3", value(run("MultiPageFormCountAction", "Form Id=8"), "Count"));
        // "Page Index" is 1-based in this action: index 2 in form 8's map is form 7.
        assertEquals("7", value(run("MultiPageFormIdAction", "Page Map Mode=Load map from form", "Load Form Id=8",
                "Page Index=2"), "formId"));
        // The map can also come from the form the action runs in, here form 6.
        assertEquals("8", value(run("MultiPageFormIdAction", form(6), "Page Map Mode=Pull map from current form",
                "Page Index=3"), "formId"));
        // A map given literally may have entries without a backtick label: index 2 of "10~12" is
        // 12.
        assertEquals("12", value(run("MultiPageFormIdAction", "Page Map=10~12", "Page Index=2"), "formId"));
    }

    @Test
    public void deleteRemovesEveryPage() throws Exception {
        createThreePages();
        // Deleting through any one page removes all three pages.
        run("MultiPageFormDeleteAction", "Form Id=7");
        assertMissing(6);
        assertMissing(7);
        assertMissing(8);
        // A second delete does not fail. It only adds a message naming the id.
        run("MultiPageFormDeleteAction", "Form Id=7");
        assertTrue(messages.contains("No form found with ID[7]"));
    }

    @Test
    public void insertAddsANewOrExistingFormAtAPage() throws Exception {
        createThreePages();
        // Insert position is 1-based: new form 9 goes between forms 6 and 7, takes index 1, and
        // gets the set's name. The other pages get the new map, as form 8 shows.
        assertEquals("9", value(run("MultiPageInsertPageAction", "Form Id=6", "Insert at page=2",
                "Template=Application Extra"), "formId"));
        String map = "6`Applicant~9`Extra~7`Contact~8`Application 3";
        assertEquals(map, form(8).getFormAttribute("pageMap"));
        assertEquals("1", form(9).getFormAttribute("pageIndex"));
        assertEquals("Loan", form(9).getFormAttribute("multipageName"));
        // Position 5 is past the four pages, so the page is added at the end. With the placeholder
        // template, form 1 is copied as form 10 and keeps its field values.
        run("MultiPageInsertPageAction", "Form Id=6", "Insert at page=5", "Template=-- Select a Template --",
                "Existing Form Id=1");
        assertEquals(map + "~10`Default Value", form(6).getFormAttribute("pageMap"));
        assertEquals("Ann", form(10).getField("name").getValue());
        // Leaving "Template" out acts like the placeholder. Form 2 is copied as form 11 and put in
        // front of all pages.
        run("MultiPageInsertPageAction", "Form Id=6", "Insert at page=1", "Existing Form Id=2");
        assertEquals("11`Default Value~" + map + "~10`Default Value", form(6).getFormAttribute("pageMap"));
    }

    @Test
    public void mergeCopiesEveryPageIntoOneFormAndPublishes() throws Exception {
        createThreePages();
        // Fields from all three pages go into one new form of the full template. The synchronous
        // publish is recorded for that form's id only.
        String id = value(run("MultiPageMergeAction", "Template=Application Full", "Page Form Id=7",
                "Save Method=Publish", "Publish Mode=Synchronous"), "formId");
        FormImpl merged = form(id);
        assertEquals("Ann", merged.getField("applicant.name").getValue());
        assertEquals("555-0100", merged.getField("applicant.phone").getValue());
        assertEquals("Acme", merged.getField("employer.name").getValue());
        assertEquals(Arrays.asList(Long.valueOf(id)), ctx.getBean(DelegatingPublisher.class).getPublishedFormIds());
        expectFailure("Missing required field [Template]", "MultiPageMergeAction", "Page Form Id=7");
    }

    @Test
    public void utilsTellWhetherATemplateIsAPage() throws Exception {
        createThreePages();
        // Template names match without regard to case. "Index" is the 1-based page of the match,
        // and "Count" is how many pages use the template.
        assertEquals(map("Exists", "Yes", "FormId", "7", "Index", "2", "Count", "1"),
                run("MultiPageUtils", "Template Name=application 2", "Form Id=8").getReturnValues());
        // For a template that has no page, "Index" is one past the last page: 4 for three pages.
        // "FormId" is then 0.
        assertEquals(map("Exists", "No", "FormId", "0", "Index", "4", "Count", "0"),
                run("MultiPageUtils", "Template Name=Customer", "Form Id=8").getReturnValues());
        expectFailure("No template name specified", "MultiPageUtils", "Form Id=8");
    }

    /**
     * A `DataAccessException` from `form(id)` counts as deleted. If the load succeeds, the
     * `AssertionError` from `fail` is not caught here and the test fails.
     */
    private void assertMissing(long id) {
        try {
            form(id);
            fail("form " + id + " is deleted");
        } catch (DataAccessException exc) {
            // deleted
        }
    }
}
