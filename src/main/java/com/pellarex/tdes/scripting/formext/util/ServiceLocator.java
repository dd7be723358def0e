package com.pellarex.tdes.scripting.formext.util;

import com.pellarex.security.UserManager;
import com.pellarex.tdes.FormFileHandler;
import com.pellarex.tdes.FormHandler;
import com.pellarex.tdes.FormTemplateHandler;
import com.pellarex.tdes.ImageHandler;
import com.pellarex.tdes.cms.ContentManagementService;
import com.pellarex.tdes.handlers.FormFileUploadHandler;
import com.pellarex.tdes.handlers.FormLifeCycleWrapper;
import com.pellarex.tdes.handlers.HTMLFormRenderer;
import com.pellarex.tdes.handlers.publisher.PublisherDao;
import com.pellarex.tdes.handlers.publisher.delegate.DelegatingPublisher;
import com.pellarex.tdes.handlers.settings.SettingsHandler;
import com.pellarex.tdes.util.DataSourceHelper;
import com.pellarex.tdes.webform.FormRenderSettingsHandler;

import org.springframework.context.ApplicationContext;

/**
 * This class provides a simple way to access TDES services.  The service
 * locator must be initialized with a Spring ApplicationContext.
 */
public class ServiceLocator
{
    private static final String FORM_HANDLER = "formHandler";
    private static final String FORM_LIFECYCLE_WRAPPER = "formLifeCycleWrapper";
    private static final String TEMPLATE_HANDLER = "formTemplateHandler";
    private static final String DATA_SOURCE_HELPER = "dataSourceHelper";
    private static final String IMAGE_HANDLER = "imageHandler";
    private static final String SETTINGS_HANDLER = "settingsHandler";
    private static final String CONTENT_MANAGEMENT_SERVICE = "contentManagementService";
    private static final String HTML_FORM_RENDERER = "htmlFormRenderer";
    private static final String DELEGATING_PUBLISHER = "delegatingPublisher";
    private static final String PUBLISHER_DAO = "publisherDao";
    private static final String FORM_RENDER_SETTINGS_HANDLER = "formRenderSettingsHandler";
    private static final String FORM_FILE_DAO = "formFileDao";
    private static final String FORM_FILE_UPLOAD_HANDLER = "formFileUploadHandler";
    private final String BEAN_USER_MANAGER = "userManager";
    private ApplicationContext ctx = null;

    /**
     * Constructs a new service locator with the specified application context.
     * 
     * @param ctx the application context which must contain the required form services
     */
    public ServiceLocator(ApplicationContext ctx)
    {
        // The context is kept as given, and every getter resolves its bean at call time, so
        // nothing is cached here.
        this.ctx = ctx;
    }

    /**
     * Returns a TDES DataSourceHelper instance.
     * 
     * @return the DataSourceHelper instance
     */
    public DataSourceHelper getDataSourceHelper()
    {
        return (DataSourceHelper) this.lookup(DATA_SOURCE_HELPER);
    }
    
    /**
     * Returns a TDES FormHandler instance.
     * 
     * @return the FormHandler instance
     */
    public FormHandler getFormHandler()
    {
        return (FormHandler) this.lookup(FORM_HANDLER);
    }

    public FormLifeCycleWrapper getFormLifecycle() {
        return (FormLifeCycleWrapper) this.lookup(FORM_LIFECYCLE_WRAPPER);
    }

    /**
     * Returns a TDES FormTemplateHandler instance.
     * 
     * @return the FormTemplateHandler instance
     */
    public FormTemplateHandler getTemplateHandler()
    {
        return (FormTemplateHandler) this.lookup(TEMPLATE_HANDLER);
    }
    
    /**
     * Returns a TDES ImageHandler instance.
     * 
     * @return the ImageHandler instance
     */
    public ImageHandler getImageHandler()
    {
        return (ImageHandler) this.lookup(IMAGE_HANDLER);
    }
    
    /** 
     * Returns a TDES SettingsHandler instance.
     * 
     * @return the SettingsHandler instance
     */
    public SettingsHandler getSettingsHandler()
    {
        return (SettingsHandler) this.lookup(SETTINGS_HANDLER);
    }
    
    /**
     * Returns a TDES ContentManagementService instance.
     * 
     * @return the ContentManagementService instance
     */
    public ContentManagementService getContentManagementService()
    {
        return (ContentManagementService)this.lookup(CONTENT_MANAGEMENT_SERVICE);
    }
    
    /**
     * Returns a TDES HTMLFormRenderer instance.
     * 
     * @return the HTMLFormRenderer instance
     */
    public HTMLFormRenderer getHtmlFormRenderer()
    {
        return (HTMLFormRenderer) this.lookup(HTML_FORM_RENDERER);
    }
    
    /**
     * Returns a TDES DelegatingPublisher instance.
     * 
     * @return the DelegatingPublisher instance
     */
    public DelegatingPublisher getDelegatingPublisher()
    {
        return (DelegatingPublisher) this.lookup(DELEGATING_PUBLISHER);
    }
    
    /**
     * Returns a TDES PublisherDao instance.
     * 
     * @return the PublisherDao instance
     */
    public PublisherDao getPublisherDao()
    {
        return (PublisherDao) this.lookup(PUBLISHER_DAO);
    }
    
    /**
     * Returns a TDES FormRenderSettingsHandler instance.
     * 
     * @return the FormRenderSettingsHandler instance
     */
    public FormRenderSettingsHandler getFormRenderSettingsHandler()
    {
        return (FormRenderSettingsHandler) this.lookup(FORM_RENDER_SETTINGS_HANDLER);
    }
    
    /**
     * Returns a TDES FormFileHandler instance.
     * 
     * @return the FormFileHandler instance
     */
    public FormFileHandler getFormFileHandler()
    {
        // The FormFileHandler is registered under the bean name "formFileDao".
        return (FormFileHandler) this.lookup(FORM_FILE_DAO);
    }
    
    /**
     * Returns a TDES FormFileUploadHandler instance.
     * 
     * @return the FormFileUploadHandler instance
     */
    public FormFileUploadHandler getFormFileUploadHandler()
    {
        return (FormFileUploadHandler)this.lookup(FORM_FILE_UPLOAD_HANDLER);
    }
    
    public UserManager getUserManager()
    {
        return (UserManager) this.lookup(BEAN_USER_MANAGER);
    }

    
    /**
     * Lookup the spring bean with the specified name.
     *
     * @param beanName spring bean name
     * @return the spring bean as an object
     */
    public Object lookup(String beanName)
    {
        // Lookup order is the parent context first, then this context, so a bean in the parent
        // shadows one with the same name in the child.
        Object o = null;
        
        try
        {
            // try the parent application context first
            o = this.ctx.getParent().getBean(beanName);
        }
        catch (Exception ignore)
        {
            
        }
        
        if (o == null)
        {
            // This call is not guarded, so a bean missing from both contexts makes Spring throw
            // here instead of returning null.
            o = this.ctx.getBean(beanName); 
        }
        
        return o;
    }    
}
