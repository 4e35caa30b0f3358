package com.evmefen.common.util;

import com.evmefen.wa.util.OrbPool;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.omg.CORBA.ORB;

/**
 * @see OrbPool
 */
public class OrbPoolWrapper {
	
	/**
	 * Created only in init(). Until then acquireORB, releaseORB, equals, hashCode and destroy have
	 * no pool to delegate to.
	 */
	private OrbPool orbPool;
	private OrbPool.Params params;
	
	
	/**
	 * Creates a new <code>OrbPoolWrapper</code>
	 */
	public OrbPoolWrapper()
	{
		super();
	}

	/**
	 * Creates a new <code>OrbPoolWrapper</code>
	 */
	public OrbPoolWrapper(OrbPool.Params params)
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
	public OrbPool.Params getParams() {
		return params;
	}

	/**
	 * @param params the params to set
	 */
	public void setParams(OrbPool.Params params) {
		this.params = params;
	}

	
	@PostConstruct
	public void init() {
		// Params must be set by the constructor or the setter before init(). Later setParams calls
		// do not reach the existing pool.
		orbPool = new OrbPool(params);
	}
	
	@PreDestroy
	public void destroy() {
		orbPool.destroy();
	}


	/* (non-Javadoc)
	 * @see com.evmefen.wa.util.OrbPool#acquireORB()
	 */
	public ORB acquireORB() {
		return orbPool.acquireORB();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Equality and hash are delegated to the wrapped pool, not computed from the params.
		return o instanceof OrbPoolWrapper && orbPool.equals(((OrbPoolWrapper) o).orbPool);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return orbPool.hashCode();
	}

	/* (non-Javadoc)
	 * @see com.evmefen.wa.util.OrbPool#releaseORB(org.omg.CORBA.ORB)
	 */
	public void releaseORB(ORB orb) {
		// Hands the ORB back to the pool it should have been acquired from.
		orbPool.releaseORB(orb);
	}


}
