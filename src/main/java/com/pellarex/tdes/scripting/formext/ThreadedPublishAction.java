package com.pellarex.tdes.scripting.formext;

import com.pellarex.tdes.Form;
import com.pellarex.tdes.handlers.publisher.PublishActionReturn;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSession;
import com.pellarex.tdes.handlers.publisher.delegate.PublishSessionAccessor;

import java.util.Collection;
import java.util.HashMap;

/**
 * ThreadedPublishAction is an extension of {@link SimplePublishAction} that executes the step of
 * publishing using a separate thread.  The rest of the stages of this underlying action are performed
 * using the main publishing thread.  This class is here to make it easier for you to make a
 * multi-threaded sub-class.  You can tell if you have trouble that this would impact you if you see that 
 * invoking {@link com.pellarex.tdes.handlers.publisher.delegate.PublishSessionAccessor} 
 * returns null and you need to work with objects only available via the PublishSessionAccessor.
 */
public abstract class ThreadedPublishAction extends SimplePublishAction {

	/* (non-Javadoc)
	 * @see com.pellarex.tdes.handlers.publisher.PublishAction#execute(java.util.HashMap, com.pellarex.tdes.Form, java.lang.String, java.util.Collection)
	 */
	public PublishActionReturn execute(HashMap paramMap, Form form, String publishTemplateName, Collection messages) throws Exception{
		// make an actionRunner and kick it off in a separate Thread...
		ActionRunner ar = new ActionRunner(paramMap, form, publishTemplateName, messages);
		// run the session-aware execute in its own thread
		ar.start();
		// wait for it to finish.
		ar.join();
		// The exception caught on the worker thread is rethrown on the calling thread, so callers
		// see failures as if execute ran inline.
		if (ar.hasException()) throw ar.getException();
		// Read only after join, which guarantees the worker's write to par is visible here; null
		// if the worker threw or returned null.
		return ar.par;
	}

	/**
	 * This is where we do the important work of our execute method.  This is run in its own separate thread,
	 * with the publish session captured on the calling thread.
	 */
	public abstract PublishActionReturn execute(HashMap paramMap, Form form, String publishTemplateName, Collection messages, PublishSession session) throws Exception;
	
	/**
	 * Thread that runs the session-aware execute method and keeps its result or exception.
	 */
	class ActionRunner extends Thread{
		
		private HashMap paramMap;
		private Form publishForm;
		private String publishTemplateName;
		private Collection messages;
		private PublishActionReturn par;
		private Exception exception;
		private PublishSession session;
		/**
		 * Captures the current publish session on the calling thread.
		 *
		 * @param paramMap
		 * @param publishForm
		 * @param publishTemplateName
		 * @param messages
		 */
		ActionRunner(HashMap paramMap, Form publishForm, String publishTemplateName, Collection messages){
			this.paramMap = paramMap;
			this.publishForm = publishForm;
			this.publishTemplateName = publishTemplateName;
			this.messages = messages;
			// The session must be read here on the calling thread; calling PublishSessionAccessor
			// from run would happen on the new thread.
			session = PublishSessionAccessor.getSession();
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Only Exception is caught; an Error or other Throwable ends the thread, leaving par
			// and exception both null, so execute returns null.
			try {
				// put whatever the standard execute signature returns in our local field variable.
				par = execute(paramMap, publishForm, publishTemplateName, messages, session);
			} catch (Exception exc){
				// trap any exceptions and rethrow them after the Action is done.
				exception = exc;
			}
		}
		
		public PublishActionReturn getPublishActionReturn(){
			return par;
		}
		
		public Exception getException(){
			return exception;
		}
		
		/**
		 * Reflects only exceptions caught in run; meaningful only once the thread has finished.
		 */
		public boolean hasException(){
			return exception != null;
		}
		
	}
}
