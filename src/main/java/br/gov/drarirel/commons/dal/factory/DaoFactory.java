package br.gov.drarirel.commons.dal.factory;

import br.gov.drarirel.commons.dal.dao.Dao;

import java.util.HashMap;
import java.util.Map;

/**
 * Fornece os DAOs de um contexto, um por classe. Há uma fábrica por nome
 * de contexto, criada no primeiro uso.
 */
public class DaoFactory {
    
    private static Map<String, DaoFactory> fabricas = new HashMap<String, DaoFactory>();
    
    private Map<Class<?>, Dao<?, ?>> daos = new HashMap<Class<?>, Dao<?, ?>>();
    
    /**
     * @param contextName nome do contexto
     * @return fábrica do contexto
     */
    public static synchronized DaoFactory getInstance(String contextName) {
        DaoFactory fabrica = fabricas.get(contextName);
        if (fabrica == null) {
            fabrica = new DaoFactory();
            fabricas.put(contextName, fabrica);
        }
        return fabrica;
    }
    
    /**
     * Informa o DAO que atende a classe (persistida ou de filtro) neste contexto.
     * @param klass
     * @param dao
     */
    public synchronized void addDao(Class<?> klass, Dao<?, ?> dao) {
        daos.put(klass, dao);
    }
    
    /**
     * @param klass
     * @return DAO informado para a classe, ou null
     */
    @SuppressWarnings("unchecked")
    public synchronized <X, K> Dao<X, K> getDao(Class<?> klass) {
        return (Dao<X, K>) daos.get(klass);
    }
}
