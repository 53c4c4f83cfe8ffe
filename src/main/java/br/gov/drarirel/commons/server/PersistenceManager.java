package br.gov.drarirel.commons.server;

import br.gov.drarirel.commons.exceptions.ObjectNotFoundException;
import br.gov.drarirel.commons.model.Filter;
import br.gov.drarirel.commons.server.exception.PersistenceManagerException;

import java.util.Collection;

/**
 * Esta interface tem por objetivo definir o comportamento de um gerenciador de objetos persistentes para todas as camadas do sistema.
 * @param <X> tipo dos objetos persistidos
 * @param <Key> tipo da chave dos objetos persistidos
 *
 */
public interface PersistenceManager<X extends Object, Key extends Object> {
    
    /**
     * Realiza a inserção de um objeto.
     * @param element
     * @return Chave do elemento inserido
     * @throws PersistenceManagerException
     */
    public Key insert(X element) throws PersistenceManagerException;
    
    /**
     * Realiza a inserção de diversos objetos.
     * @param elements
     * @throws PersistenceManagerException
     */
    public void insert(Collection<? extends X> elements) throws PersistenceManagerException;
    
    /**
     * Realiza a atualização de um objeto.
     * @param element
     * @throws PersistenceManagerException
     */
    public void update(X element) throws PersistenceManagerException;
    
    /**
     * Realiza a atualização de diversos objetos.
     * @param elements
     * @throws PersistenceManagerException
     */
    public void update(Collection<? extends X> elements) throws PersistenceManagerException;
    
    /**
     * Consulta um objeto a partir de uma chave.
     * @param key
     * @param klass
     * @return Objeto consultado
     * @throws PersistenceManagerException
     * @throws ObjectNotFoundException
     */
    public X findByKey(Key key, Class<?> klass) throws PersistenceManagerException, ObjectNotFoundException;
    
    /**
     * Verifica se existe um elemento da classe informada com a chave passada.
     * @param klass
     * @param key
     * @return true se o elemento existe
     * @throws PersistenceManagerException
     */
    public boolean exists(Class<X> klass, Key key) throws PersistenceManagerException;
    
    /**
     * Consulta diversos elementos a partir de um filtro.
     * @param filter
     * @return Coleção de objetos persistidos correspondente ao filtro
     * @throws PersistenceManagerException
     */
    public Collection<? extends X> findByFilter(Filter<? extends X> filter) throws PersistenceManagerException;
    
    /**
     * Consulta todos os elementos da classe passada como parâmetro.
     * @param klass
     * @return Coleção com todos os elementos da classe
     * @throws PersistenceManagerException
     */
    public Collection<? extends X> findAll(Class<?> klass) throws PersistenceManagerException;
    
    /**
     * Consulta um elemento a partir de um filtro.
     * @param filter
     * @return Objeto persistido correspondente ao fitltro
     * @throws PersistenceManagerException
     */
    public X findUniqueByFilter(Filter<? extends X> filter) throws PersistenceManagerException;
    
    /**
     * Verifica se um elemento existe através de um filtro.
     * @param filter
     * @return true se o elemento existe
     * @throws PersistenceManagerException
     */
    public boolean exists(Filter<? extends X> filter) throws PersistenceManagerException;
    
    /**
     * Remove um elemento.
     * @param element
     * @throws PersistenceManagerException
     */
    public void remove(X element) throws PersistenceManagerException;
    
    /**
     * Função que realiza a contagem de objetos de acordo com filtro
     * @param filter
     * @return Retornar a quantidade de objetos existentes
     * @throws PersistenceManagerException
     */
    public long count(Filter<? extends X> filter) throws PersistenceManagerException;
    
}
