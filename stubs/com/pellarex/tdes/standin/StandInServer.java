/*
 * Stand-in for the TDES server itself, which is not to be had: its services, in memory, loaded from a
 * data file. Each line of the file is a record whose parts are separated by "|":
 *
 *   style    | NAME                          a web form style
 *   docgroup | NAME                          a document group
 *   setting  | KEY | NAME | VALUE            a setting
 *   list     | NAME | VALUE=LABEL ...        an option list that templates can link
 *   dynlist  | NAME | PARAM=V;...;VALUE=LABEL ...   a dynamic option list: each option with the
 *                                            parameter values it matches
 *   template | NAME | VERSION [| published]  a template version; the first version is published
 *                                            until one marked published follows
 *   field    | PATH | TYPE [| PARAM=VALUE ...]   a field of the last template; PATH is dotted
 *                                            (groups.field), default=V1;V2 gives default values
 *   locallist| NAME | VALUE=LABEL ...        an option list local to the last template
 *   linked   | NAME                          the last template links this option list
 *   media    | FILE | CONTENT-TYPE           a media item read from FILE (beside the data file);
 *                                            media ids count from 1
 *   form     | TEMPLATE [| @version=N] [| @image=MEDIA] [| PATH=V1;V2 ...]   a stored form; form
 *                                            ids count from 1; a file field's value is a media id
 *   doctype  | NAME | INDEX-FIELD ...        a DMS document type
 *   document | TYPE [| @media=ID] [| @form=ID] [| FIELD=VALUE ...]   a DMS document; ids from 1
 *
 * Blank lines and lines starting with # are skipped.
 */
package com.pellarex.tdes.standin;

import com.pellarex.media.MediaImpl;
import com.pellarex.security.DocumentGroup;
import com.pellarex.security.UserManager;
import com.pellarex.tdes.DynamicOptionList;
import com.pellarex.tdes.FormEditor;
import com.pellarex.tdes.FormFieldImpl;
import com.pellarex.tdes.FormFileHandler;
import com.pellarex.tdes.FormFileImpl;
import com.pellarex.tdes.FormHandler;
import com.pellarex.tdes.FormImpl;
import com.pellarex.tdes.FormTemplate;
import com.pellarex.tdes.FormTemplateHandler;
import com.pellarex.tdes.Image;
import com.pellarex.tdes.ImageHandler;
import com.pellarex.tdes.ImageImpl;
import com.pellarex.tdes.Option;
import com.pellarex.tdes.OptionList;
import com.pellarex.tdes.cms.ContentManagementService;
import com.pellarex.tdes.cms.Document;
import com.pellarex.tdes.cms.DocumentType;
import com.pellarex.tdes.cms.IndexField;
import com.pellarex.tdes.handlers.FormFileUploadHandler;
import com.pellarex.tdes.handlers.FormLifeCycleWrapper;
import com.pellarex.tdes.handlers.HTMLFormRenderer;
import com.pellarex.tdes.handlers.publisher.PublisherDao;
import com.pellarex.tdes.handlers.publisher.delegate.DelegatingPublisher;
import com.pellarex.tdes.handlers.settings.SettingsHandler;
import com.pellarex.tdes.util.DataSourceHelper;
import com.pellarex.tdes.webform.FormRenderSettings;
import com.pellarex.tdes.webform.FormRenderSettingsHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
    public final FormHandler formHandler = new FormHandler();
    public final FormTemplateHandler templateHandler = new FormTemplateHandler();
    public final ImageHandler imageHandler = new ImageHandler();
    public final FormFileHandler formFileHandler = new FormFileHandler();
    public final DelegatingPublisher publisher = new DelegatingPublisher();
    public final FormLifeCycleWrapper lifecycle = new FormLifeCycleWrapper(formHandler, formFileHandler, publisher);
    public final SettingsHandler settingsHandler = new SettingsHandler();
    public final ContentManagementService cms = new ContentManagementService();
    public final FormRenderSettingsHandler renderSettingsHandler = new FormRenderSettingsHandler();
    public final UserManager userManager = new UserManager();

    private final Map<String, Long> templateIds = new HashMap<String, Long>();
    private long nextDocumentId = 1;

    public StandInServer(File dataFile) throws IOException {
        FormTemplate template = null;
        for (String line : Files.readAllLines(dataFile.toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s*\\|\\s*");
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            switch (parts[0]) {
            case "style":
                renderSettingsHandler.addFormRenderSettings(new FormRenderSettings(args[0]));
                break;
            case "docgroup":
                userManager.addDocumentGroup(new DocumentGroup(args[0]));
                break;
            case "setting":
                settingsHandler.setProperty(args[0], args[1], args[2]);
                break;
            case "list":
                templateHandler.addOptionList(optionList(args));
                break;
            case "dynlist":
                templateHandler.addOptionList(dynamicOptionList(args));
                break;
            case "template":
                if (!templateIds.containsKey(args[0])) {
                    templateIds.put(args[0], (long) templateIds.size() + 1);
                }
                template = new FormTemplate(templateIds.get(args[0]), args[0], Long.valueOf(args[1]));
                templateHandler.addTemplate(template, args.length > 2 && "published".equals(args[2]));
                break;
            case "field":
                template.addField(field(args));
                break;
            case "locallist":
                template.addLocalOptionList(optionList(args));
                break;
            case "linked":
                template.addLinkedOptionList(templateHandler.loadOptionList(args[0]));
                break;
            case "media":
                media(new File(dataFile.getAbsoluteFile().getParentFile(), args[0]), args[1]);
                break;
            case "form":
                form(args);
                break;
            case "doctype":
                List<IndexField> indexFields = new ArrayList<IndexField>();
                for (int i = 1; i < args.length; i++) {
                    indexFields.add(new IndexField(args[i]));
                }
                cms.addDocumentType(new DocumentType(args[0], indexFields));
                break;
            case "document":
                document(args);
                break;
            default:
                throw new IOException("Unknown record [" + parts[0] + "] in " + dataFile);
            }
        }
    }

    /** The services under the bean names the server's Spring context gives them. */
    public Map<String, Object> beans() {
        Map<String, Object> beans = new LinkedHashMap<String, Object>();
        beans.put("formHandler", formHandler);
        beans.put("formLifeCycleWrapper", lifecycle);
        beans.put("formTemplateHandler", templateHandler);
        beans.put("dataSourceHelper", new DataSourceHelper());
        beans.put("imageHandler", imageHandler);
        beans.put("settingsHandler", settingsHandler);
        beans.put("contentManagementService", cms);
        beans.put("htmlFormRenderer", new HTMLFormRenderer());
        beans.put("delegatingPublisher", publisher);
        beans.put("publisherDao", new PublisherDao());
        beans.put("formRenderSettingsHandler", renderSettingsHandler);
        beans.put("formFileDao", formFileHandler);
        beans.put("formFileUploadHandler", new FormFileUploadHandler(imageHandler, formFileHandler));
        beans.put("userManager", userManager);
        return beans;
    }

    private static OptionList optionList(String[] args) {
        List<Option> options = new ArrayList<Option>();
        for (int i = 1; i < args.length; i++) {
            String[] option = args[i].split("=", 2);
            options.add(new Option(option[1], option[0]));
        }
        return new OptionList(args[0], options);
    }

    private static DynamicOptionList dynamicOptionList(String[] args) {
        DynamicOptionList list = new DynamicOptionList(args[0]);
        for (int i = 1; i < args.length; i++) {
            String[] settings = args[i].split(";");
            Map<String, String> match = new HashMap<String, String>();
            for (int j = 0; j < settings.length - 1; j++) {
                String[] param = settings[j].split("=", 2);
                match.put(param[0], param[1]);
            }
            String[] option = settings[settings.length - 1].split("=", 2);
            list.addOption(new Option(option[1], option[0]), match);
        }
        return list;
    }

    private static FormFieldImpl field(String[] args) {
        Map<String, String> params = settings(args, 2);
        FormFieldImpl field = new FormFieldImpl(args[0], args[1], params);
        if (params.containsKey("default")) {
            field.setValues(params.get("default").split(";"));
        }
        return field;
    }

    private void media(File file, String contentType) throws IOException {
        ImageImpl image = new ImageImpl();
        image.setSourceFilePath(file.getName());
        image.setSourceHost("");
        image.setContentType(contentType);
        image.setSourceFileTimeStamp(file.lastModified());
        try (InputStream in = new FileInputStream(file)) {
            imageHandler.storeImage(image, in);
        }
    }

    private void form(String[] args) {
        Map<String, String> values = settings(args, 1);
        FormTemplate template = values.containsKey("@version")
                ? templateHandler.loadFormTemplate(templateIds.get(args[0]), Long.parseLong(values.get("@version")))
                : templateHandler.loadFormTemplate(args[0]);
        FormImpl form = new FormImpl(template);
        form.setFormEditor(values.containsKey("@image") ? FormEditor.DATA_ENTRY_CONTROL : FormEditor.WEB_FORM);
        form.setImageId(values.get("@image"));
        for (Map.Entry<String, String> value : values.entrySet()) {
            FormFieldImpl field = (FormFieldImpl) form.getField(value.getKey());
            if (field != null && "file".equals(field.getType())) {
                Image image = imageHandler.loadImage(value.getValue());
                MediaImpl media = new MediaImpl();
                media.setMediaId(Long.parseLong(image.getId()));
                media.setMimeType(image.getContentType());
                media.setSourcePath(image.getSourceFilePath());
                field.setFileMedia(media);
                FormFileImpl formFile = new FormFileImpl();
                formFile.setMediaId(image.getId());
                formFileHandler.createFormFileAssociateForm(formFile, field.getFullPath(), form);
            } else if (field != null) {
                field.setValues(value.getValue().split(";"));
            }
        }
        formHandler.storeForm(form);
    }

    private void document(String[] args) {
        Map<String, String> values = settings(args, 1);
        DocumentType type = cms.getDocumentType(args[0]);
        Document document = new Document(nextDocumentId++, type, values.get("@media"),
                values.containsKey("@form") ? Long.valueOf(values.get("@form")) : null);
        for (Object field : type.getIndexFields()) {
            if (values.containsKey(((IndexField) field).getName())) {
                document.getIndexFieldValue((IndexField) field).setValue(values.get(((IndexField) field).getName()));
            }
        }
        cms.updateDocument(document);
    }

    /** The NAME=VALUE parts from index first on. */
    private static Map<String, String> settings(String[] args, int first) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (int i = first; i < args.length; i++) {
            String[] value = args[i].split("=", 2);
            values.put(value[0], value[1]);
        }
        return values;
    }
}
