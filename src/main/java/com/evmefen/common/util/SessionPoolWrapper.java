package com.evmefen.common.util;

import com.evmefen.wa.render.EomDbHelper;
import com.evmefen.wa.util.OrbPool;
import com.evmefen.wa.util.SessionPool;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;

public class SessionPoolWrapper {
	
	private static final Logger logger = Logger.getLogger(SessionPoolWrapper.class);

	/**
	 * Built in init(), so every delegating method requires init() to have run first.
	 */
	private SessionPool sessionPool;
	private SessionPool.Params params;
	/**
	 * Kept here so a name set before init() can still be applied once the pool exists.
	 */
	private String applicationName;
	
	
	/**
	 * Creates a new <code>SessionPoolWrapper</code>
	 */
	public SessionPoolWrapper()
	{
		super();
	}

	/**
	 * Creates a new <code>SessionPoolWrapper</code>
	 */
	public SessionPoolWrapper(SessionPool.Params params)
	{
		super();
		this.params = params;
	}

	


	/*
	 *  Getters and Setters
	 */


	/**
	 * @return Returns the params
	 */
	public SessionPool.Params getParams() {
		return params;
	}

	/**
	 * @param params the params to set
	 */
	public void setParams(SessionPool.Params params) {
		this.params = params;
	}
	


	/**
	 * @return Returns the applicationName
	 */
	public String getApplicationName() {
		return applicationName;
	}


	
	@PostConstruct
	public void init() {
		// The pool is built from the params current at init(). Later setParams calls do not affect
		// it.
		sessionPool = new SessionPool(params);
		
		// A null applicationName leaves the pool's own setting untouched; only a warning is
		// logged.
		if(applicationName!=null)
			sessionPool.setApplicationName(applicationName);
		else
			logger.warn("No applicationName provided");
	}
	
	@PreDestroy
	public void destroy() {
		// Valid only after init(). Releases the pool created there.
		sessionPool.destroy();
	}




	/* (non-Javadoc)
	 * @see com.evmefen.wa.util.SessionPool#acquireEomDbHelper()
	 */
	public EomDbHelper acquireEomDbHelper() {
		return sessionPool.acquireEomDbHelper();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Equality and hash are delegated to the wrapped pool.
		return o instanceof SessionPoolWrapper && sessionPool.equals(((SessionPoolWrapper) o).sessionPool);
	}

	/* (non-Javadoc)
	 * @see com.evmefen.wa.util.SessionPool#getAcquiredSessions()
	 */
	public EomDbHelper[] getAcquiredSessions() {
		// Returns whatever the pool reports as currently handed out; see getOpenSessions for the
		// count of open sessions.
		return sessionPool.getAcquiredSessions();
	}

	/* (non-Javadoc)
	 * @see com.evmefen.wa.util.SessionPool#getOpenSessions()
	 */
	public int getOpenSessions() {
		return sessionPool.getOpenSessions();
	}

	/* (non-Javadoc)
	 * @see com.evmefen.wa.util.SessionPool#getOrbPool()
	 */
	public OrbPool getOrbPool() {
		return sessionPool.getOrbPool();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return sessionPool.hashCode();
	}

	/* (non-Javadoc)
	 * @see com.evmefen.wa.util.SessionPool#releaseEomDbHelper(com.evmefen.wa.render.EomDbHelper)
	 */
	public void releaseEomDbHelper(EomDbHelper helper) {
		// Returns a helper to the pool; it should come from acquireEomDbHelper on this wrapper.
		sessionPool.releaseEomDbHelper(helper);
	}

	/* (non-Javadoc)
	 * @see com.evmefen.wa.util.SessionPool#setApplicationName(java.lang.String)
	 */
	public void setApplicationName(String name) {
		this.applicationName = name;
		// the pool may not exist yet; init() applies the stored name
		if(sessionPool!=null)
			sessionPool.setApplicationName(name);
	}




}
