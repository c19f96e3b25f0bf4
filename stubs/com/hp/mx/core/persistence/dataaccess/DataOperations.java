/*
 * Stand-in for the management server's database layer, handed on to Hibernate 2 over an in-memory
 * HSQLDB database: one configuration and session factory for the process, schema kept up to date
 * as classes are added.
 */
package com.hp.mx.core.persistence.dataaccess;

import com.hp.mx.core.persistence.databean.CIM_Processor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.cfg.Configuration;

public class DataOperations {
	private static final Configuration configuration = new Configuration()
		.setProperty("hibernate.dialect", "net.sf.hibernate.dialect.HSQLDialect")
		.setProperty("hibernate.connection.driver_class", "org.hsqldb.jdbcDriver")
		.setProperty("hibernate.connection.url", "jdbc:hsqldb:mem:mxdb")
		.setProperty("hibernate.connection.username", "sa")
		.setProperty("hibernate.connection.password", "")
		.setProperty("hibernate.hbm2ddl.auto", "update");
	private static final Set<Class> configuredClasses = new HashSet<Class>();
	private static SessionFactory sessionFactory;

	private Session session;
	private Transaction transaction;

	static {
		// The server's own beans are mapped from the start.
		Set<Class> serverClasses = new HashSet<Class>();
		serverClasses.add(CIM_Processor.class);
		try {
			new DataOperations().addClasses(serverClasses);
		} catch (DataAccessException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean isConfiguredClass(Class c) {
		synchronized (configuration) {
			return configuredClasses.contains(c);
		}
	}

	/** Adds each class's mapping and rebuilds the session factory. */
	public void addClasses(Set classes) throws DataAccessException {
		synchronized (configuration) {
			try {
				for (Iterator it = classes.iterator(); it.hasNext(); ) {
					Class c = (Class)it.next();
					configuration.addClass(c);
					configuredClasses.add(c);
				}
				sessionFactory = configuration.buildSessionFactory();
			} catch (HibernateException e) {
				throw new DataAccessException(e);
			}
		}
	}

	public Session getSession() throws DataAccessException {
		if (session == null) {
			try {
				synchronized (configuration) {
					session = sessionFactory.openSession();
				}
			} catch (HibernateException e) {
				throw new DataAccessException(e);
			}
		}
		return session;
	}

	public void releaseSession() {
		if (session != null) {
			try {
				session.close();
			} catch (HibernateException e) {
				// the session is dropped either way
			}
			session = null;
		}
	}

	public void beginTransaction() throws DataAccessException {
		try {
			transaction = getSession().beginTransaction();
		} catch (HibernateException e) {
			throw new DataAccessException(e);
		}
	}

	public void insert(List objects) throws DataAccessException {
		try {
			for (Iterator it = objects.iterator(); it.hasNext(); )
				getSession().save(it.next());
		} catch (HibernateException e) {
			throw new DataAccessException(e);
		}
	}

	public void commitTransaction() throws DataAccessException {
		try {
			transaction.commit();
		} catch (HibernateException e) {
			throw new DataAccessException(e);
		} finally {
			transaction = null;
			releaseSession();
		}
	}

	public void rollbackTransaction() {
		try {
			if (transaction != null)
				transaction.rollback();
		} catch (HibernateException e) {
			// nothing is left to undo
		} finally {
			transaction = null;
			releaseSession();
		}
	}

	/** Deletes the objects and commits, on the session that getSession() opened. */
	public void delete(List objects) throws DataAccessException {
		try {
			Transaction deletion = getSession().beginTransaction();
			for (Iterator it = objects.iterator(); it.hasNext(); )
				session.delete(it.next());
			deletion.commit();
		} catch (HibernateException e) {
			throw new DataAccessException(e);
		}
	}
}
